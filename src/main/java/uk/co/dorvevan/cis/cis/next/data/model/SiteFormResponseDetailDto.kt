/*
 * Maps the JSON keys id, siteFormId and nullable siteFormTitle through Gson. Missing keys keep
 * their defaults.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

data class SiteFormResponseDetailDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("siteFormId") val siteFormId: Int = 0,
    @SerializedName("siteFormTitle") val siteFormTitle: String? = null
)

/*
 * Describes one form in a list, mapped by Gson from the JSON keys named in each @SerializedName.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor, which lets absent
 * JSON keys keep these defaults.
 */
data class SiteFormListItemDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("siteId") val siteId: Int = 0,
    @SerializedName("siteName") val siteName: String? = null,
    @SerializedName("branchId") val branchId: Int? = null,
    @SerializedName("branchName") val branchName: String? = null,
    @SerializedName("createdDate") val createdDate: String? = null,
    @SerializedName("responseCount") val responseCount: Int = 0
)

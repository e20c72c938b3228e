/*
 * Holds one saved answer read from camelCase JSON. Every field defaults to null, so an absent key
 * leaves that answer form null; the date arrives as text.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

data class CovidAnswerSnapshotDto(
    @SerializedName("yesNo") val yesNo: Boolean? = null,
    @SerializedName("comments") val comments: String? = null,
    @SerializedName("multipleChoiceOptions") val multipleChoiceOptions: String? = null,
    @SerializedName("rankValue") val rankValue: Int? = null,
    @SerializedName("dateFieldText") val dateFieldText: String? = null,
)

/*
 * Holds one answered question and its section, with a separate nullable field for each answer
 * form.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

data class CovidAnswerDetailDto(
    @SerializedName("question") val question: String? = null,
    @SerializedName("section") val section: String? = null,
    @SerializedName("yesNo") val yesNo: Boolean? = null,
    @SerializedName("dateFieldText") val dateFieldText: String? = null,
    @SerializedName("multipleChoiceOptions") val multipleChoiceOptions: String? = null,
    @SerializedName("rankValue") val rankValue: Int? = null,
    @SerializedName("comments") val comments: String? = null
)

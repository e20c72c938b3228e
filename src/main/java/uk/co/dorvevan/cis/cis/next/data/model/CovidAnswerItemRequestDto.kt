/*
 * Carries one answer to a question item under an answer header as a request body. SerializedName
 * maps each property to its PascalCase JSON key, and the nullable fields hold the answer in
 * whichever form applies.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

data class CovidAnswerItemRequestDto(
    @SerializedName("AnswerHeaderID") val answerHeaderId: Int,
    @SerializedName("QuestionItemID") val questionItemId: Int,
    @SerializedName("StartedOn") val startedOn: String,
    @SerializedName("Comments") val comments: String?,
    @SerializedName("DateField") val dateField: String?,
    @SerializedName("MultipleChoiceOptions") val multipleChoiceOptions: String?,
    @SerializedName("RankValue") val rankValue: Int?,
    @SerializedName("YesNo") val yesNo: Boolean?,
)

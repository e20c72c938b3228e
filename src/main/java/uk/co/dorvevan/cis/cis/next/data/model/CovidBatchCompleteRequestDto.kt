/*
 * Request body naming an answer header and a question header under PascalCase keys.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

data class CovidBatchCompleteRequestDto(
    @SerializedName("AnswerHeaderId") val answerHeaderId: Int,
    @SerializedName("QuestionHeaderId") val questionHeaderId: Int,
)

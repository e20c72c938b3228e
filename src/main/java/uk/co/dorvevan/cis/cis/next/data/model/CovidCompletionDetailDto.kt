/*
 * Wraps the answers list, which stays empty when the JSON omits it.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

data class CovidCompletionDetailDto(
    @SerializedName("answers") val answers: List<CovidAnswerDetailDto> = emptyList()
)

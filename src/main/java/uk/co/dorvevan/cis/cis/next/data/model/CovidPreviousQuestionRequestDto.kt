package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request body with PascalCase JSON keys.
 */
data class CovidPreviousQuestionRequestDto(
    @SerializedName("ID") val id: Int,
    @SerializedName("HeaderID") val headerId: Int
)

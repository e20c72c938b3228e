/*
 * Gson maps a completion reply: a result string plus optional answer details.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

data class CovidCompletionAnswersResponse(
    @SerializedName("result") val result: String = "",
    @SerializedName("data") val data: CovidCompletionDetailDto? = null
)

/*
 * Wraps a batch detail with a result string; data stays null when absent.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

data class CovidBatchDetailResponse(
    @SerializedName("result") val result: String = "",
    @SerializedName("data") val data: CovidBatchDetailDto? = null,
)

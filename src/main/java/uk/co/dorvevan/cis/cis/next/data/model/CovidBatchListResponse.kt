/*
 * Holds a list of batch rows, an optional error message and a recordsFiltered count; data defaults
 * to an empty list.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

data class CovidBatchListResponse(
    @SerializedName("data") val data: List<CovidBatchListDto> = emptyList(),
    @SerializedName("error") val error: String? = null,
    @SerializedName("recordsFiltered") val recordsFiltered: Int = 0,
)

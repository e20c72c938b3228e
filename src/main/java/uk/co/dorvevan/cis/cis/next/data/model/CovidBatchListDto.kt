/*
 * Holds one row of a batch list: its id, subject and count of completions.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

data class CovidBatchListDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("subject") val subject: String? = null,
    @SerializedName("totalCompleted") val totalCompleted: Int = 0,
)

/*
 * Describes one batch read from JSON, with its subject, introductory note and multipleOfficer
 * flag; properties default to 0, null or false.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

data class CovidBatchDetailDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("subject") val subject: String? = null,
    @SerializedName("introductoryNote") val introductoryNote: String? = null,
    @SerializedName("multipleOfficer") val multipleOfficer: Boolean = false,
)

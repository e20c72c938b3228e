/*
 * Gson model for an upload result string and an optional path.
 */
package uk.co.dorvevan.cis.cis.next.data.network

import com.google.gson.annotations.SerializedName

data class UploadResponse(
    @SerializedName("result") val result: String,
    @SerializedName("path") val path: String?,
)

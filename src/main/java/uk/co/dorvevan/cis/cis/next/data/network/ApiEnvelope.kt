/*
 * Holds a server reply's result string and raw JSON data; any result except "ERROR", ignoring
 * case, counts as success.
 */
package uk.co.dorvevan.cis.cis.next.data.network

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class ApiEnvelope(
    @SerializedName("result") val result: String,
    @SerializedName("data") val data: JsonElement?
) {
    val isSuccess: Boolean
        get() = !result.equals("ERROR", ignoreCase = true)
}

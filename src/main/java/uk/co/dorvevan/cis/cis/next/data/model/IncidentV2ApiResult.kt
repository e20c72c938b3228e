package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.JsonElement

/**
 * `Result` is only treated as failure when it matches `ERROR`, ignoring case;
 * any other string is treated as success.
 */
data class IncidentV2ApiResult(
    val result: String = "OK",
    val data: JsonElement? = null,
    val otherdata: JsonElement? = null,
    val reference: JsonElement? = null,
) {
    /**
     * An empty or unrecognised result string also counts as success.
     */
    val isSuccess: Boolean
        get() = !result.equals("ERROR", ignoreCase = true)
}

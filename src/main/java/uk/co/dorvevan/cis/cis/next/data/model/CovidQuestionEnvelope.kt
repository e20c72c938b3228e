/*
 * Holds a reply's result string and leaves both payloads as unparsed Gson trees.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class CovidQuestionEnvelope(
    @SerializedName("result") val result: String = "",
    @SerializedName("data") val data: JsonElement? = null,
    @SerializedName("otherdata") val otherdata: JsonElement? = null
) {
    /**
     * Any result other than "error", in any letter case, counts as success, including an empty
     * one.
     */
    val isSuccess: Boolean get() = !result.equals("error", ignoreCase = true)
}

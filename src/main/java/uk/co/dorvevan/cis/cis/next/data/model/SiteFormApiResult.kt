/*
 * Wraps any API response with a status text, a typed payload and page counts, defaulting to one
 * page of zero records.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

data class SiteFormApiResult<T>(
    @SerializedName("result")
    val result: String = "",
    @SerializedName("data")
    val data: T? = null,
    @SerializedName("page")
    val page: Int = 1,
    @SerializedName("totalPages")
    val totalPages: Int = 1,
    @SerializedName("totalRecords")
    val totalRecords: Int = 0
) {
    /**
     * Any result other than ERROR, compared ignoring case, counts as success.
     */
    val isSuccess: Boolean
        get() = !result.equals("ERROR", ignoreCase = true)
}

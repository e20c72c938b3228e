/*
 * Request body for one answer, tied to its question by questionId and serialized with Gson under
 * the names in each annotation.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Apart from questionId, each field is nullable, so one class covers every answer type;
 * multipleChoiceOptions and dateField are single strings, unlike the draft's list and millis.
 */
data class SiteFormAnswerInputDto(
    @SerializedName("questionId")
    val questionId: Int,
    @SerializedName("yesNo")
    val yesNo: Boolean? = null,
    @SerializedName("comment")
    val comment: String? = null,
    @SerializedName("multipleChoiceOptions")
    val multipleChoiceOptions: String? = null,
    @SerializedName("rankValue")
    val rankValue: Int? = null,
    @SerializedName("dateField")
    val dateField: String? = null,
    @SerializedName("photoData")
    val photoData: String? = null,
    @SerializedName("signatureData")
    val signatureData: String? = null
)

/*
 * Carries one saved form answer as Gson reads it from JSON, with each property bound to the key
 * named in its SerializedName annotation. Only answerId, questionId and questionText have non-null
 * defaults (0, 0 and empty); every other field is nullable and defaults to null.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Photo and signature each have both a data field and a URL field, and the document has a file
 * name and a download path; all of these are optional.
 */
data class SiteFormAnswerDetailDto(
    @SerializedName("answerId") val answerId: Int = 0,
    @SerializedName("questionId") val questionId: Int = 0,
    @SerializedName("questionText") val questionText: String = "",
    @SerializedName("section") val section: String? = null,
    @SerializedName("sectionSortOrder") val sectionSortOrder: Int? = null,
    @SerializedName("yesNo") val yesNo: Boolean? = null,
    @SerializedName("comment") val comment: String? = null,
    @SerializedName("multipleChoiceOptions") val multipleChoiceOptions: String? = null,
    @SerializedName("rankValue") val rankValue: Int? = null,
    @SerializedName("dateField") val dateField: String? = null,
    @SerializedName("photoData") val photoData: String? = null,
    @SerializedName("signatureData") val signatureData: String? = null,
    @SerializedName("photoUrl") val photoUrl: String? = null,
    @SerializedName("signatureUrl") val signatureUrl: String? = null,
    @SerializedName("documentFileName") val documentFileName: String? = null,
    @SerializedName("downloadDocumentPath") val downloadDocumentPath: String? = null
)

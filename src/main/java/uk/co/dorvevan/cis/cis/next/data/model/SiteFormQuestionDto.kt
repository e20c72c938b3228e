/*
 * Holds one site-form question as read from JSON by Gson. Its boolean flags switch each kind of
 * answer on or off. The three condition fields refer to another question by id, with an operator
 * and a value kept as plain strings.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also creates a no-argument constructor. Gson can use
 * it, so any key missing from the JSON keeps its default: false for each flag and null for the
 * optional strings. The JSON key sectionName fills the property section. multipleChoiceOptions is
 * one nullable string, not a list.
 */
data class SiteFormQuestionDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("questionText") val questionText: String = "",
    @SerializedName("sectionName") val section: String? = null,
    @SerializedName("sortOrder") val sortOrder: Int = 0,
    @SerializedName("yesNoEnabled") val yesNoEnabled: Boolean = false,
    @SerializedName("commentEnabled") val commentEnabled: Boolean = false,
    @SerializedName("multipleChoiceEnabled") val multipleChoiceEnabled: Boolean = false,
    @SerializedName("multipleChoiceOptions") val multipleChoiceOptions: String? = null,
    @SerializedName("rankEnabled") val rankEnabled: Boolean = false,
    @SerializedName("dateEnabled") val dateEnabled: Boolean = false,
    @SerializedName("videoEnabled") val videoEnabled: Boolean = false,
    @SerializedName("videoUrl") val videoUrl: String? = null,
    @SerializedName("photoEnabled") val photoEnabled: Boolean = false,
    @SerializedName("signatureEnabled") val signatureEnabled: Boolean = false,
    @SerializedName("documentEnabled") val documentEnabled: Boolean = false,
    @SerializedName("documentFileName") val documentFileName: String? = null,
    @SerializedName("downloadDocumentPath") val downloadDocumentPath: String? = null,
    @SerializedName("conditionQuestionId") val conditionQuestionId: Int? = null,
    @SerializedName("conditionOperator") val conditionOperator: String? = null,
    @SerializedName("conditionValue") val conditionValue: String? = null,
    @SerializedName("required") val required: Boolean = false
)

/*
 * Holds one duty manager question as Gson reads it from JSON whose keys are capitalised, such as
 * "ID" and "Text". Because every parameter has a default, Kotlin generates a no-argument
 * constructor that Gson can use, so keys missing from the JSON keep these defaults.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * The Ask flags say which inputs a question offers, and the Required flags say which of them must
 * be filled. Category, weighting, date label and required-field message stay null when they are
 * absent.
 */
data class DutyManagerQuestion(
    @SerializedName("ID") val id: Long = 0,
    @SerializedName("Text") val text: String = "",
    @SerializedName("Category") val category: String? = null,
    @SerializedName("CategoryID") val categoryId: Int = 0,
    @SerializedName("Order") val order: Int = 0,
    @SerializedName("Weighting") val weighting: Int? = null,
    @SerializedName("AskYesNo") val askYesNo: Boolean = false,
    @SerializedName("AskDateInput") val askDateInput: Boolean = false,
    @SerializedName("AskComments") val askComments: Boolean = false,
    @SerializedName("AskPhoto") val askPhoto: Boolean = false,
    @SerializedName("DateRequired") val dateRequired: Boolean = false,
    @SerializedName("PhotoRequired") val photoRequired: Boolean = false,
    @SerializedName("PhotoOnYesRequired") val photoOnYesRequired: Boolean = false,
    @SerializedName("PhotoOnNoRequired") val photoOnNoRequired: Boolean = false,
    @SerializedName("DateInputLabel") val dateInputLabel: String? = null,
    @SerializedName("TriggerEmail") val triggerEmail: Boolean = false,
    @SerializedName("ReportedOn") val reportedOn: Boolean = false,
    @SerializedName("RequiredFieldMessage") val requiredFieldMessage: String? = null,
)

package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Question model for the V2 API.
 * Accepts both camelCase and PascalCase field names.
 */
data class DutyManagerQuestionV2(
    @SerializedName(value = "id", alternate = ["ID"])
    val id: Long = 0,
    
    @SerializedName(value = "text", alternate = ["Text"])
    val text: String = "",
    
    @SerializedName(value = "category", alternate = ["Category"])
    val category: String? = null,
    
    @SerializedName(value = "categoryID", alternate = ["CategoryID", "categoryId"])
    val categoryId: Int? = null,
    
    @SerializedName(value = "order", alternate = ["Order"])
    val order: Int = 0,
    
    @SerializedName(value = "weighting", alternate = ["Weighting"])
    val weighting: Int? = null,
    
    @SerializedName(value = "askYesNo", alternate = ["AskYesNo"])
    val askYesNo: Boolean = false,
    
    @SerializedName(value = "askDateInput", alternate = ["AskDateInput"])
    val askDateInput: Boolean = false,
    
    @SerializedName(value = "askComments", alternate = ["AskComments"])
    val askComments: Boolean = false,
    
    @SerializedName(value = "askPhoto", alternate = ["AskPhoto"])
    val askPhoto: Boolean = false,
    
    @SerializedName(value = "dateRequired", alternate = ["DateRequired"])
    val dateRequired: Boolean = false,
    
    @SerializedName(value = "photoRequired", alternate = ["PhotoRequired"])
    val photoRequired: Boolean = false,
    
    @SerializedName(value = "photoOnYesRequired", alternate = ["PhotoOnYesRequired"])
    val photoOnYesRequired: Boolean = false,
    
    @SerializedName(value = "photoOnNoRequired", alternate = ["PhotoOnNoRequired"])
    val photoOnNoRequired: Boolean = false,
    
    @SerializedName(value = "dateInputLabel", alternate = ["DateInputLabel"])
    val dateInputLabel: String? = null,
    
    @SerializedName(value = "triggerEmail", alternate = ["TriggerEmail"])
    val triggerEmail: Boolean = false,
    
    @SerializedName(value = "reportedOn", alternate = ["ReportedOn"])
    val reportedOn: Boolean = false,
    
    @SerializedName(value = "requiredFieldMessage", alternate = ["RequiredFieldMessage"])
    val requiredFieldMessage: String? = null
) {
    // Converts to the common question model
    fun toCommon(): DutyManagerQuestionCommon = DutyManagerQuestionCommon(
        id = id,
        text = text,
        category = category,
        askYesNo = askYesNo,
        askDateInput = askDateInput,
        askComments = askComments,
        askPhoto = askPhoto,
        dateRequired = dateRequired,
        photoRequired = photoRequired,
        photoOnYesRequired = photoOnYesRequired,
        photoOnNoRequired = photoOnNoRequired,
        dateInputLabel = dateInputLabel,
        requiredFieldMessage = requiredFieldMessage
    )
}

/**
 * Convert v1 question to common model
 */
fun DutyManagerQuestion.toCommon(): DutyManagerQuestionCommon = DutyManagerQuestionCommon(
    id = id,
    text = text,
    category = category,
    askYesNo = askYesNo,
    askDateInput = askDateInput,
    askComments = askComments,
    askPhoto = askPhoto,
    dateRequired = dateRequired,
    photoRequired = photoRequired,
    photoOnYesRequired = photoOnYesRequired,
    photoOnNoRequired = photoOnNoRequired,
    dateInputLabel = dateInputLabel,
    requiredFieldMessage = requiredFieldMessage
)

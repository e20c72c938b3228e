package uk.co.dorvevan.cis.cis.next.data.model

/**
 * Common question model shared by the original and V2 question types.
 */
data class DutyManagerQuestionCommon(
    val id: Long,
    val text: String,
    val category: String?,
    val askYesNo: Boolean,
    val askDateInput: Boolean,
    val askComments: Boolean,
    val askPhoto: Boolean,
    val dateRequired: Boolean,
    val photoRequired: Boolean,
    val photoOnYesRequired: Boolean,
    val photoOnNoRequired: Boolean,
    val dateInputLabel: String?,
    val requiredFieldMessage: String?
)

@file:JvmName("DutyManagerQuestionV2Kt")

package uk.co.dorvevan.cis.cis.next.data.model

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

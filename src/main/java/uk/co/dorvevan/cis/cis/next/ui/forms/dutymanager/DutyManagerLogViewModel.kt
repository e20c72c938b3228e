package uk.co.dorvevan.cis.cis.next.ui.forms.dutymanager

import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerQuestionCommon

/**
 * Returns true when a photo is required for this question given the resolved Yes/No answer.
 *
 * Rules:
 *   - If ask_photo = false → never required.
 *   - If photo_required = false → never required.
 *   - If ask_yes_no = false and photo_required = true → always required.
 *   - If ask_yes_no = true + photo_required = true → required per the Yes / No answer flags;
 *     not required while unanswered.
 */
fun isPhotoRequired(question: DutyManagerQuestionCommon, yesNo: Boolean?): Boolean {
    if (!question.askPhoto || !question.photoRequired) return false
    // Without a Yes/No prompt the per-answer photo flags are ignored.
    if (!question.askYesNo) return true
    return when (yesNo) {
        true -> question.photoOnYesRequired
        false -> question.photoOnNoRequired
        // Unanswered, so no photo is demanded until Yes or No is chosen.
        null -> false
    }
}

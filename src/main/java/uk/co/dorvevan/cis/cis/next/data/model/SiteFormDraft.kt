/*
 * Holds one form's unsent submission: answers keyed by integer, notes, officer and employee picks,
 * a submission UUID, and a save time that defaults to construction time.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class SiteFormDraft(
    val formId: Int,
    val answers: Map<Int, SiteFormAnswerDraft> = emptyMap(),
    val notes: String = "",
    val officerId: Int = 0,
    val officerName: String = "",
    val officerIds: List<Int> = emptyList(),
    val officerNames: List<String> = emptyList(),
    val employeeId: Int = 0,
    val employeeName: String = "",
    val submissionUuid: String,
    val savedAt: Long = System.currentTimeMillis()
) {
    /**
     * True when notes contain non-whitespace text or any answer has a value recorded; officer,
     * employee and timestamp fields never count.
     */
    val hasContent: Boolean
        get() = notes.isNotBlank() || answers.values.any { it.yesNo != null || it.comment.isNotBlank() || it.multiChoiceOptions.isNotEmpty() || it.rankValue != null || it.dateMillis != null || it.photoPath != null || it.signatureDataUrl != null }
}

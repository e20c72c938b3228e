package uk.co.dorvevan.cis.cis.next.ui.forms.dutymanager

import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerLogDraft
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerQuestionCommon
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerVersion
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem

/** Immutable snapshot of the duty-manager log UI state. */
data class DutyManagerUiState(
    val version: DutyManagerVersion = DutyManagerVersion.V1,

    // Navigation
    val step: Int = 0,          // 0 = reporting info, 1 = Q&A, 2 = security sign, 3 = submit

    // Loading lookups (sites, officers)
    val isLoadingLookups: Boolean = true,

    // Lookup data
    val officers: List<MasterDataItem> = emptyList(),
    val sites: List<MasterDataItem> = emptyList(),

    // Questions
    val questions: List<DutyManagerQuestionCommon> = emptyList(),
    val isLoadingQuestions: Boolean = false,

    // Which question is currently showing (0-based)
    val currentQuestionIndex: Int = 0,

    // Draft
    val draft: DutyManagerLogDraft = DutyManagerLogDraft(),

    // Errors
    val errorMessage: String? = null,

    // Field validation error
    val fieldError: String? = null,

    // Submission
    val isSubmitting: Boolean = false,
    val submittedLogId: Long? = null,

    // Resume dialog
    val showResumePrompt: Boolean = false,
) {
    /**
     * Total wizard steps: Step 1 info, Step 2 questions, Step 3 security sign, Step 4 submit.
     */
    val stepCount: Int = 4

    /** A Next on the current question was refused, so its required-field message shows. */
    val attemptedQuestionAnswers: Boolean
        get() = fieldError != null

    /** The current question has some answer (else its button reads Skip). */
    val isAnswerStepComplete: Boolean
        get() = draft.questionAnswers.any { a ->
            a.questionId == currentQuestion?.id &&
                (a.yesNoAnswer != null || a.comments.isNotBlank() || a.dateAnswerMillis != null || a.photoFiles.isNotEmpty())
        }

    /** The question currently in focus inside the wizard (null if none is loaded). */
    val currentQuestion: DutyManagerQuestionCommon?
        get() = questions.getOrNull(currentQuestionIndex)
}

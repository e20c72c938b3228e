/*
 * Immutable state for an incident report screen: header lists (officers, branches, sites) and
 * their selections, the answered questions, and the current question with its candidate answer
 * fields (text, boolean, slider, date, option, photo). Flags track loading, saving, deleting the
 * last answer, submitting and a pending photo retry, with separate header and general error
 * messages.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.incidentv2

import java.io.File
import java.util.Date

import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2QuestionModel
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2QuestionOptionModel
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem

/**
 * Every field has a default, so a bare instance starts with the header loading and nothing
 * selected.
 */
data class IncidentReportUiState(
    val isLoadingHeaderData: Boolean = true,
    val headerErrorMessage: String? = null,
    val headerLocked: Boolean = false,
    val reportId: Long = 0L,
    val date: Date = Date(),
    val officers: List<MasterDataItem> = emptyList(),
    val selectedOfficer: MasterDataItem? = null,
    val branches: List<MasterDataItem> = emptyList(),
    val selectedBranch: MasterDataItem? = null,
    val sites: List<MasterDataItem> = emptyList(),
    val selectedSite: MasterDataItem? = null,
    val answeredQuestions: List<AnsweredQuestion> = emptyList(),
    val currentQuestion: IncidentV2QuestionModel? = null,
    val isLoadingQuestion: Boolean = false,
    val currentText: String = "",
    val currentBool: Boolean = false,
    val currentSlider: Int = 0,
    val currentDate: Date? = null,
    val currentSelectedOption: IncidentV2QuestionOptionModel? = null,
    val currentPhoto: File? = null,
    val isSaving: Boolean = false,
    val isDeletingLastAnswer: Boolean = false,
    val errorMessage: String? = null,
    val isSubmitting: Boolean = false,
    val isSubmitted: Boolean = false,
    val pendingPhotoRetry: PendingPhotoUpload? = null,
    val isRetryingPhoto: Boolean = false
) {
    /**
     * True only when officer, branch and site are all non-null.
     */
    val canStart: Boolean get() = selectedOfficer != null && selectedBranch != null && selectedSite != null

    /**
     * A question with a nextQuestionId or any options counts as having more. A null
     * currentQuestion gives false because the null let result is compared with true.
     */
    val currentQuestionLikelyHasMore: Boolean
        get() = currentQuestion?.let { it.nextQuestionId != null || it.options.isNotEmpty() } == true
}

/*
 * Runs a question-by-question incident report screen. A private MutableStateFlow holds the whole
 * UI state, and every public method changes it through update. The init block loads the header
 * lists first. startReport then locks the header and asks the repository for the first question.
 * Each saveCurrentAnswer posts one answer and takes the report id, the reportQuestionId and the
 * next question id from the result. It uploads any attached photo and then loads the next question
 * or submits the report. deleteLastAnswer works the other way: it removes the newest saved answer
 * and refills the inputs from its stored display text.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.incidentv2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.incident.IncidentV2Exception
import uk.co.dorvevan.cis.cis.next.data.incident.IncidentV2Repository
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2AnswerDto
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2InputType
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2QuestionModel
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2QuestionOptionModel
import uk.co.dorvevan.cis.cis.next.data.model.IncidentV2SaveLogRequest
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

/**
 * The repository drives the whole question tree — [IncidentV2Repository.getNextQuestion]
 * and the save result's next question id decide which question comes next,
 * so this ViewModel never decides question order itself, it just renders
 * whatever comes back.
 */
class IncidentReportViewModel(
    private val sessionManager: SessionManager,
) : ViewModel() {

    /**
     * Built here rather than passed in, and shared by every coroutine below, so all network calls
     * for one screen go through this single instance.
     */
    private val repository = IncidentV2Repository()

    /**
     * Holds the only copy of screen state. Each writer uses update, which reapplies its lambda to
     * the latest value, so concurrent coroutines don't overwrite each other's unrelated fields.
     */
    private val _uiState = MutableStateFlow(IncidentReportUiState())
    val uiState: StateFlow<IncidentReportUiState> = _uiState.asStateFlow()

    init {
        // The three lists load one after another, so the first exception skips the remaining calls
        // and leaves officers, branches and sites at their previous values.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingHeaderData = true, headerErrorMessage = null) }
            try {
                val officers = repository.listOfficers()
                val branches = repository.listBranches()
                val sites = repository.listAccessibleSites()
                _uiState.update {
                    it.copy(
                        isLoadingHeaderData = false,
                        officers = officers,
                        branches = branches,
                        sites = sites,
                    )
                }
            } catch (e: Exception) {
                // A null exception message falls back to the fixed text so the header error is
                // never blank.
                _uiState.update { it.copy(isLoadingHeaderData = false, headerErrorMessage = e.message ?: "Failed to load form data.") }
            }
        }
    }

    fun updateDate(date: Date) = _uiState.update { it.copy(date = date) }

    fun selectOfficer(officer: MasterDataItem) = _uiState.update { it.copy(selectedOfficer = officer) }

    fun selectBranch(branch: MasterDataItem) = _uiState.update { it.copy(selectedBranch = branch) }

    fun selectSite(site: MasterDataItem) = _uiState.update { it.copy(selectedSite = site) }

    // No report exists yet; the first saved answer creates it (see
    // saveCurrentAnswer), so starting a report is simply transitioning to the
    // question loop.
    fun startReport() {
        val state = _uiState.value
        // canStart is evaluated on the snapshot taken just above; when it is false nothing changes
        // and no request is made.
        if (!state.canStart) return
        _uiState.update {
            it.copy(
                headerLocked = true,
                isLoadingQuestion = true,
                errorMessage = null,
            )
        }
        // Zero stands for "no previous question", and the repository answers it with the opening
        // question of the tree.
        loadQuestion(reportQuestionId = 0)
    }

    private fun loadQuestion(reportQuestionId: Long) {
        viewModelScope.launch {
            // Clearing errorMessage here also replaces any warning set just before this call, such
            // as the photo-upload notice from saveCurrentAnswer.
            _uiState.update { it.copy(isLoadingQuestion = true, errorMessage = null) }
            try {
                val question = repository.getNextQuestion(reportQuestionId)
                _uiState.update {
                    it.copy(
                        isLoadingQuestion = false,
                        currentQuestion = question,
                    )
                }
                // No further question: submit once the report has at least one saved answer.
                if (question == null && _uiState.value.reportId > 0) {
                    submitReport()
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingQuestion = false,
                        errorMessage = e.message ?: "Failed to load the next question.",
                    )
                }
            }
        }
    }

    fun updateText(value: String) = _uiState.update { it.copy(currentText = value, errorMessage = null) }
    fun updateBool(value: Boolean) = _uiState.update { it.copy(currentBool = value) }
    fun updateSlider(value: Int) = _uiState.update { it.copy(currentSlider = value) }
    fun updateDateAnswer(date: Date) = _uiState.update { it.copy(currentDate = date, errorMessage = null) }
    fun selectOption(option: IncidentV2QuestionOptionModel) =
        _uiState.update { it.copy(currentSelectedOption = option, errorMessage = null) }

    fun setPhoto(file: File?) = _uiState.update { it.copy(currentPhoto = file) }

    /**
     * Saves the current input as the answer to the current question, along with
     * a readable summary ([AnsweredQuestion.displayAnswer]). Photo-bearing types
     * are flagged by whether a file is attached, not uploaded yet — the actual
     * upload happens right after the save response comes back with the server's
     * reportQuestionId.
     */
    fun saveCurrentAnswer() {
        val state = _uiState.value
        // With no question on screen there is nothing to save, so the call does nothing.
        val question = state.currentQuestion ?: return

        // LIST is the only type checked here; other types may be saved empty and end up as a null
        // answer or a placeholder display text.
        if (question.inputType == IncidentV2InputType.LIST && state.currentSelectedOption == null) {
            _uiState.update { it.copy(errorMessage = "Please select an option.") }
            return
        }

        // Both values are computed from the pre-launch snapshot, so inputs typed while the request
        // is in flight are not part of this save.
        val (answer, answerId) = buildAnswer(question, state)
        val displayAnswer = buildDisplayAnswer(question, state)

        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, errorMessage = null) }
            try {
                // reportId stays 0 until the first save returns, so this is true only for the
                // request that creates the report.
                val isFirstAnswer = state.reportId == 0L
                val request = IncidentV2SaveLogRequest(
                    Id = state.reportId,
                    // Only the first call of a new report carries the header fields.
                    AddedBy = if (isFirstAnswer) sessionManager.currentUser.value?.id ?: 0 else 0,
                    SiteId = if (isFirstAnswer) state.selectedSite?.id ?: 0 else 0,
                    BranchId = if (isFirstAnswer) state.selectedBranch?.id ?: 0 else 0,
                    OfficerId = if (isFirstAnswer) state.selectedOfficer?.id ?: 0 else 0,
                    ReportDate = if (isFirstAnswer) ISO_FORMAT.format(state.date) else null,
                    Answers = listOf(
                        IncidentV2AnswerDto(
                            QuestionId = question.id,
                            Answer = answer,
                            AnswerId = answerId,
                            Question = question.question,
                            Header = question.header,
                            InputType = question.inputType,
                        )
                    ),
                )
                val result = repository.saveAnswer(request)

                // The photo is uploaded against the reportQuestionId handed back
                // by this save.
                val pendingPhoto = state.currentPhoto
                var photoError = false
                // An upload needs the id from this save; if the server returns 0 or less, the file
                // is dropped without an attempt.
                if (pendingPhoto != null && result.reportQuestionId > 0) {
                    try {
                        repository.uploadAnswerPhoto(result.reportQuestionId, pendingPhoto)
                    } catch (e: Exception) {
                        // The failed upload is kept in pendingPhotoRetry, and the later copy calls
                        // in this method do not touch that field, so retryPhotoUpload stays
                        // possible after the screen moves on.
                        photoError = true
                        _uiState.update {
                            it.copy(pendingPhotoRetry = PendingPhotoUpload(result.reportQuestionId, pendingPhoto))
                        }
                    }
                }

                // All current* inputs go back to their defaults so the next question starts blank,
                // and the answer is added at the end of answeredQuestions, which deleteLastAnswer
                // relies on.
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        reportId = result.reportId,
                        answeredQuestions = it.answeredQuestions + AnsweredQuestion(
                            question = question,
                            reportQuestionId = result.reportQuestionId,
                            displayAnswer = displayAnswer,
                        ),
                        currentQuestion = null,
                        currentText = "",
                        currentBool = false,
                        currentSlider = 0,
                        currentDate = null,
                        currentSelectedOption = null,
                        currentPhoto = null,
                        errorMessage = if (photoError) "Saved, but the photo failed to upload." else null,
                    )
                }

                val nextId = result.nextQuestionId
                if (nextId != null) {
                    // The server's id is widened to Long to match loadQuestion, which passes it on
                    // to getNextQuestion.
                    loadQuestion(nextId.toLong())
                } else {
                    submitReport()
                }
            } catch (e: IncidentV2Exception) {
                _uiState.update { it.copy(isSaving = false, errorMessage = e.message ?: "Failed to save your answer.") }
            } catch (e: Exception) {
                _uiState.update { it.copy(isSaving = false, errorMessage = "No connection — try again once you're back online.") }
            }
        }
    }

    fun retryPhotoUpload() {
        // Does nothing unless a previous save left a failed upload behind.
        val pending = _uiState.value.pendingPhotoRetry ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isRetryingPhoto = true) }
            try {
                repository.uploadAnswerPhoto(pending.reportQuestionId, pending.file)
                _uiState.update { it.copy(isRetryingPhoto = false, pendingPhotoRetry = null, errorMessage = null) }
            } catch (e: Exception) {
                // pendingPhotoRetry is kept on failure, so the user can retry again or skip.
                _uiState.update { it.copy(isRetryingPhoto = false, errorMessage = "The photo still failed to upload.") }
            }
        }
    }

    /**
     * Drops the pending file without uploading it; the saved answer's display text still says
     * "Photo attached".
     */
    fun skipPhotoUpload() = _uiState.update { it.copy(pendingPhotoRetry = null, errorMessage = null) }

    fun deleteLastAnswer() {
        val state = _uiState.value
        // Nothing to undo when no answer has been saved yet.
        val last = state.answeredQuestions.lastOrNull() ?: return

        viewModelScope.launch {
            _uiState.update { it.copy(isDeletingLastAnswer = true, errorMessage = null) }
            try {
                repository.deleteLastAnswer(last.reportQuestionId)
                // The server delete comes first; only after it succeeds is the answer removed
                // locally and its question put back on screen, so a failed call leaves the list
                // unchanged. reportId is kept, so later saves still go to the same report.
                _uiState.update { current ->
                    val remaining = current.answeredQuestions.dropLast(1)
                    current.copy(
                        isDeletingLastAnswer = false,
                        answeredQuestions = remaining,
                        currentQuestion = last.question,
                        currentText = restoreText(last),
                        currentBool = last.displayAnswer == "Yes",
                        currentSlider = last.displayAnswer.toIntOrNull() ?: 0,
                        currentDate = restoreDate(last),
                        currentSelectedOption = last.question.options.firstOrNull { it.value == last.displayAnswer },
                        currentPhoto = null,
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isDeletingLastAnswer = false, errorMessage = e.message ?: "Failed to undo the last answer.") }
            }
        }
    }

    private fun restoreText(answered: AnsweredQuestion): String =
        if (answered.question.inputType == IncidentV2InputType.TEXT || answered.question.inputType == IncidentV2InputType.NUMBER) {
            // Turns the "(no answer)" placeholder from buildDisplayAnswer back into an empty field
            // instead of showing it as typed text.
            answered.displayAnswer.takeIf { it != "(no answer)" } ?: ""
        } else {
            ""
        }

    private fun restoreDate(answered: AnsweredQuestion): Date? = when (answered.question.inputType) {
        // Uses the same formats as buildDisplayAnswer; the "Not set" placeholder fails to parse
        // and runCatching turns that into null.
        IncidentV2InputType.DATE -> runCatching { DISPLAY_DATE.parse(answered.displayAnswer) }.getOrNull()
        IncidentV2InputType.DATE_TIME -> runCatching { DISPLAY_DATE_TIME.parse(answered.displayAnswer) }.getOrNull()
        else -> null
    }

    private fun submitReport() {
        val reportId = _uiState.value.reportId
        // Submitting needs a report created by at least one save; both callers reach here after a
        // save or with this same guard.
        if (reportId <= 0) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
            try {
                repository.submit(reportId)
                // isSubmitted is only set after the server accepts the submit; on failure
                // errorMessage is set and isSubmitted stays false.
                _uiState.update { it.copy(isSubmitting = false, isSubmitted = true) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message ?: "Failed to submit the report.") }
            }
        }
    }

    /**
     * Returns the answer text and, for LIST only, the option id. For example, option id 12 gives
     * ("12", 12), and a checkbox gives "true" or "false".
     */
    private fun buildAnswer(question: IncidentV2QuestionModel, state: IncidentReportUiState): Pair<String?, Int?> =
        when (question.inputType) {
            IncidentV2InputType.LIST -> {
                val option = state.currentSelectedOption
                Pair(option?.id?.toString(), option?.id)
            }
            IncidentV2InputType.SLIDER -> Pair(state.currentSlider.toString(), null)
            IncidentV2InputType.CHECKBOX -> Pair(state.currentBool.toString(), null)
            IncidentV2InputType.DATE -> Pair(state.currentDate?.let { DISPLAY_DATE.format(it) }, null)
            IncidentV2InputType.DATE_TIME -> Pair(state.currentDate?.let { DISPLAY_DATE_TIME.format(it) }, null)
            // Upload questions send no answer text; the file goes through uploadAnswerPhoto after
            // the save.
            IncidentV2InputType.IMAGE_UPLOAD, IncidentV2InputType.FILE_UPLOAD -> Pair(null, null)
            else -> Pair(state.currentText.trim().ifBlank { null }, null)
        }

    /**
     * Produces the summary shown for answered questions. deleteLastAnswer later parses it back, so
     * any change to these strings or date formats has to be matched in restoreText, restoreDate
     * and the "Yes" check.
     */
    private fun buildDisplayAnswer(question: IncidentV2QuestionModel, state: IncidentReportUiState): String =
        when (question.inputType) {
            IncidentV2InputType.LIST -> state.currentSelectedOption?.value ?: ""
            IncidentV2InputType.SLIDER -> state.currentSlider.toString()
            IncidentV2InputType.CHECKBOX -> if (state.currentBool) "Yes" else "No"
            IncidentV2InputType.DATE -> state.currentDate?.let { DISPLAY_DATE.format(it) } ?: "Not set"
            IncidentV2InputType.DATE_TIME -> state.currentDate?.let { DISPLAY_DATE_TIME.format(it) } ?: "Not set"
            IncidentV2InputType.IMAGE_UPLOAD, IncidentV2InputType.FILE_UPLOAD ->
                if (state.currentPhoto != null) "Photo attached" else "No photo"
            else -> state.currentText.trim().ifBlank { "(no answer)" }
        }

    class Factory(
        private val sessionManager: SessionManager,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create always builds this ViewModel, whatever modelClass
         * is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            IncidentReportViewModel(
                sessionManager = sessionManager,
            ) as T
    }
}

/*
 * Runs a site form screen. On creation it checks for a saved draft and raises a resume prompt,
 * then loads the form definition and, for non-anonymous forms, the officer list into a single
 * immutable state flow. Officer, employee, answer and notes changes each replace that state and
 * then call persistDraft, which snapshots it into the draft store. Attached documents are
 * downloaded into the state for viewing. Submission validates the visible required questions,
 * builds the request on the IO dispatcher, and clears the photos and the draft only after the
 * server accepts it.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

import android.content.Context
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import uk.co.dorvevan.cis.cis.next.data.forms.FormsPhotoFiles
import uk.co.dorvevan.cis.cis.next.data.forms.FormsRepository
import uk.co.dorvevan.cis.cis.next.data.forms.SiteFormDraftStore
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormAnswerDraft
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormAnswerInputDto
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormDraft
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormQuestionDto
import uk.co.dorvevan.cis.cis.next.data.model.SubmitSiteFormResponseRequestDto

/**
 * Holds all screen state in _uiState; appContext is passed to the draft store and photo file
 * helpers, so it should outlive the screen.
 */
class SiteFormViewModel(
    private val formId: Int,
    private val appContext: Context,
) : ViewModel() {

    private val repository = FormsRepository()
    private val draftStore = SiteFormDraftStore(appContext)
    /**
     * Sent with every submission; replaced by the saved draft's value on load, so a resumed draft
     * submits with the id it was saved under.
     */
    private var submissionUuid: String = UUID.randomUUID().toString()
    /**
     * Formats dateMillis as year-month-day in the default time zone, with Locale.US keeping the
     * digits ASCII.
     */
    private val dateFieldFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    private val _uiState = MutableStateFlow(SiteFormUiState(formId = formId))
    val uiState: StateFlow<SiteFormUiState> = _uiState.asStateFlow()

    /**
     * Holds a loaded draft until the user resumes or discards it; null when there is none or it
     * has been handled.
     */
    private var pendingDraft: SiteFormDraft? = null

    init {
        // The draft check runs before the form fetch, so the resume prompt can appear while the
        // form is still loading.
        viewModelScope.launch {
            val saved = draftStore.load(formId)
            if (saved != null && saved.hasContent) {
                pendingDraft = saved
                submissionUuid = saved.submissionUuid
                _uiState.update { it.copy(showResumePrompt = true) }
            }
            try {
                val form = repository.getSiteForm(formId)
                val officers = if (form.anonymous) {
                    emptyList()
                } else {
                    // A failed officer fetch falls back to an empty list instead of failing the
                    // whole form load.
                    runCatching { repository.listOfficers() }.getOrDefault(emptyList())
                }

                _uiState.update {
                    it.copy(
                        step = SiteFormStep.FORM,
                        title = form.title,
                        introNote = form.introductoryNote ?: "",
                        anonymous = form.anonymous,
                        multipleOfficer = form.multipleOfficer,
                        questions = form.questions,
                        officers = officers,
                    )
                }
            } catch (e: Exception) {
                // Still moves to the FORM step so the error replaces the loading view.
                _uiState.update {
                    it.copy(
                        step = SiteFormStep.FORM,
                        errorMessage = e.message ?: "Failed to load form.",
                    )
                }
            }
        }
    }

    fun onResumeDraft() {
        // Clearing pendingDraft makes a second call a no-op.
        val draft = pendingDraft ?: return
        pendingDraft = null
        _uiState.update { state ->
            state.copy(
                answers = draft.answers.mapValues { (_, answerDraft) ->
                    SiteFormAnswerState(
                        yesNo = answerDraft.yesNo,
                        comment = answerDraft.comment,
                        multiChoiceOptions = answerDraft.multiChoiceOptions.toSet(),
                        rankValue = answerDraft.rankValue,
                        dateMillis = answerDraft.dateMillis,
                        photoFile = answerDraft.photoPath?.let(::File)?.takeIf(File::exists),
                        signatureDataUrl = answerDraft.signatureDataUrl,
                    )
                },
                notes = draft.notes,
                officerId = draft.officerId,
                officerName = draft.officerName,
                officerIds = draft.officerIds,
                officerNames = draft.officerNames,
                employeeId = draft.employeeId,
                employeeName = draft.employeeName,
                showResumePrompt = false,
            )
        }
    }

    fun onDiscardDraft() {
        // The draft is captured first so its photos can still be deleted, and a fresh id keeps the
        // next submission apart from the discarded one.
        val draft = pendingDraft
        pendingDraft = null
        submissionUuid = UUID.randomUUID().toString()
        _uiState.update { it.copy(showResumePrompt = false) }
        viewModelScope.launch {
            FormsPhotoFiles.deleteAll(appContext, draft?.answers?.values?.map { it.photoPath }.orEmpty())
            draftStore.clear(formId)
        }
    }

    /**
     * Deletes the current photos and the stored draft but leaves the in-memory state untouched.
     */
    fun discardEverything() {
        val state = _uiState.value
        viewModelScope.launch {
            FormsPhotoFiles.deleteAll(appContext, state.answers.values.map { it.photoFile?.absolutePath })
            draftStore.clear(formId)
        }
    }

    private fun persistDraft() {
        val state = _uiState.value
        // Once submitted, no draft is written, so a late change cannot bring back the draft that
        // submit cleared.
        if (state.step == SiteFormStep.COMPLETED) return
        val draft = SiteFormDraft(
            formId = formId,
            answers = state.answers.mapValues { (_, answerState) ->
                SiteFormAnswerDraft(
                    yesNo = answerState.yesNo,
                    comment = answerState.comment,
                    multiChoiceOptions = answerState.multiChoiceOptions.toList(),
                    rankValue = answerState.rankValue,
                    dateMillis = answerState.dateMillis,
                    photoPath = answerState.photoFile?.absolutePath,
                    signatureDataUrl = answerState.signatureDataUrl,
                )
            },
            notes = state.notes,
            officerId = state.officerId,
            officerName = state.officerName,
            officerIds = state.officerIds,
            officerNames = state.officerNames,
            employeeId = state.employeeId,
            employeeName = state.employeeName,
            submissionUuid = submissionUuid,
        )
        viewModelScope.launch {
            // A draft with no content clears the store instead of saving, so an emptied form does
            // not prompt for resume later.
            if (draft.hasContent) draftStore.save(draft) else draftStore.clear(formId)
        }
    }

    fun selectOfficer(item: MasterDataItem) {
        _uiState.update { it.copy(officerId = item.id, officerName = item.name) }
        persistDraft()
    }

    fun toggleOfficer(item: MasterDataItem) {
        _uiState.update { state ->
            val ids = state.officerIds.toMutableList()
            val names = state.officerNames.toMutableList()
            // officerIds and officerNames are parallel lists kept at the same index. With ids [3,
            // 7] and names [A, B], toggling 3 removes index 0 from both, leaving [7] and [B].
            val index = ids.indexOf(item.id)
            if (index >= 0) {
                ids.removeAt(index); names.removeAt(index)
            } else {
                ids.add(item.id); names.add(item.name)
            }
            state.copy(officerIds = ids, officerNames = names)
        }
        persistDraft()
    }

    fun selectEmployee(item: MasterDataItem) {
        _uiState.update { it.copy(employeeId = item.id, employeeName = item.name) }
        persistDraft()
    }

    // region Question answering

    private fun updateAnswer(questionId: Int, transform: (SiteFormAnswerState) -> SiteFormAnswerState) {
        // A question with no answer yet starts from a default SiteFormAnswerState.
        _uiState.update { state ->
            val current = state.answers[questionId] ?: SiteFormAnswerState()
            state.copy(answers = state.answers + (questionId to transform(current)))
        }
        persistDraft()
    }

    fun setYesNo(questionId: Int, value: Boolean) = updateAnswer(questionId) { it.copy(yesNo = value) }
    fun setComment(questionId: Int, value: String) = updateAnswer(questionId) { it.copy(comment = value) }
    fun toggleMultiChoice(questionId: Int, option: String) = updateAnswer(questionId) {
        val set = it.multiChoiceOptions.toMutableSet()
        // add returns false when the option is already selected, so the same call both selects and
        // deselects.
        if (!set.add(option)) set.remove(option)
        it.copy(multiChoiceOptions = set)
    }
    fun setRank(questionId: Int, value: Int) = updateAnswer(questionId) { it.copy(rankValue = value) }
    fun setDate(questionId: Int, millis: Long) = updateAnswer(questionId) { it.copy(dateMillis = millis) }
    fun setPhoto(questionId: Int, file: File?) {
        // Read before the update so the old photo can be deleted once it is replaced by a
        // different file or cleared with null.
        val previous = _uiState.value.answers[questionId]?.photoFile
        updateAnswer(questionId) { it.copy(photoFile = file) }
        if (previous != null && previous != file) {
            FormsPhotoFiles.delete(appContext, previous.absolutePath)
        }
    }
    fun setSignature(questionId: Int, dataUrl: String?) = updateAnswer(questionId) { it.copy(signatureDataUrl = dataUrl) }

    fun setNotes(value: String) {
        _uiState.update { it.copy(notes = value) }
        persistDraft()
    }

    // endregion

    // region Document viewing

    fun openDocument(question: SiteFormQuestionDto) {
        // The fallback name has no extension, so it always resolves to UNSUPPORTED below.
        val fileName = question.documentFileName?.takeIf(String::isNotBlank) ?: "Document"
        _uiState.update { it.copy(viewingDocument = DocumentViewState(question.id, fileName)) }
        viewModelScope.launch {
            try {
                val bytes = repository.downloadSiteFormDocument(formId, question.id)
                // The extension is matched case-insensitively. "Plan.PDF" gives "pdf" and shows as
                // PDF, while a name without a dot gives "" and falls to UNSUPPORTED.
                val status = when (fileName.substringAfterLast('.', "").lowercase(Locale.US)) {
                    "pdf" -> DocumentViewStatus.PDF
                    "jpg", "png", "jpeg" -> DocumentViewStatus.IMAGE
                    else -> DocumentViewStatus.UNSUPPORTED
                }
                // If the viewer was closed while downloading, or now shows another document, the
                // result is dropped.
                _uiState.update { if (it.viewingDocument?.questionId != question.id) it else it.copy(viewingDocument = it.viewingDocument.copy(status = status, bytes = bytes)) }
            } catch (e: Exception) {
                // Errors use the same check, so a failure for a closed or replaced document is
                // ignored.
                _uiState.update {
                    if (it.viewingDocument?.questionId != question.id) it else it.copy(
                        viewingDocument = it.viewingDocument.copy(
                            status = DocumentViewStatus.ERROR,
                            errorMessage = e.message ?: "Failed to open document.",
                        ),
                    )
                }
            }
        }
    }

    fun closeDocument() {
        _uiState.update { it.copy(viewingDocument = null) }
    }

    // endregion

    // region Submission

    fun submit() {
        val state = _uiState.value
        // Only questions that visibleQuestions returns for the current answers are validated and
        // sent; answers to hidden questions are left out of the request.
        val visibleQuestions = visibleQuestions(state.questions, state.answers)

        val unanswered = visibleQuestions.filter { question ->
            question.required && !isQuestionAnswered(question, state.answers[question.id])
        }
        if (unanswered.isNotEmpty()) {
            // The ids let the screen mark each failing question, and nothing is sent.
            _uiState.update {
                it.copy(
                    errorMessage = "Please answer all required questions.",
                    invalidQuestionIds = unanswered.map(SiteFormQuestionDto::id).toSet(),
                )
            }
            return
        }
        // Clears marks from an earlier failed attempt before sending.
        _uiState.update { it.copy(invalidQuestionIds = emptySet()) }

        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
            try {
                // Runs on IO because each photo file is read and Base64-encoded here.
                val answers = withContext(Dispatchers.IO) {
                    visibleQuestions.map { question ->
                        val answer = state.answers[question.id] ?: SiteFormAnswerState()
                        SiteFormAnswerInputDto(
                            questionId = question.id,
                            yesNo = answer.yesNo,
                            comment = answer.comment?.takeIf(String::isNotBlank),
                            multipleChoiceOptions = answer.multiChoiceOptions.takeIf(Set<String>::isNotEmpty)
                                ?.joinToString(","),
                            rankValue = answer.rankValue,
                            dateField = answer.dateMillis?.let { dateFieldFormat.format(Date(it)) },
                            photoData = answer.photoFile?.let(::fileToDataUrl),
                            signatureData = answer.signatureDataUrl,
                        )
                    }
                }

                // Anonymous forms send no officers. Multi-officer forms send the selected list,
                // which may be empty. Otherwise an officerId of 0 means none was chosen, and 5
                // becomes [5].
                val officerIds = when {
                    state.anonymous -> null
                    state.multipleOfficer -> state.officerIds
                    state.officerId != 0 -> listOf(state.officerId)
                    else -> null
                }
                // Blank notes go as null, and the employee is sent only when the form is not
                // anonymous and an id was picked.
                val request = SubmitSiteFormResponseRequestDto(
                    notes = state.notes.takeIf(String::isNotBlank),
                    officerIds = officerIds,
                    employeeId = if (!state.anonymous && state.employeeId != 0) state.employeeId else null,
                    answers = answers,
                    submissionUuid = submissionUuid,
                )
                val response = repository.submitSiteFormResponse(state.formId, request)
                // Setting COMPLETED first stops any later persistDraft from saving again. The
                // cleanup uses the snapshot taken when submit was called.
                _uiState.update { it.copy(step = SiteFormStep.COMPLETED, isSubmitting = false, submittedResponseId = response.id) }
                FormsPhotoFiles.deleteAll(appContext, state.answers.values.map { it.photoFile?.absolutePath })
                draftStore.clear(formId)
            } catch (e: Exception) {
                // State and submissionUuid stay unchanged, so a retry resends with the same id.
                _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message ?: "Failed to submit response.") }
            }
        }
    }

    // endregion

    private fun fileToDataUrl(file: File): String {
        val bytes = FormsPhotoFiles.readForUpload(file)
        // The prefix always says image/jpeg whatever readForUpload returns, and NO_WRAP keeps the
        // Base64 text on one line.
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Supplies formId and appContext, which the default ViewModel factory cannot pass to the
     * constructor.
     */
    class Factory(
        private val formId: Int,
        private val appContext: Context,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create is asked for T but always builds a
         * SiteFormViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SiteFormViewModel(formId, appContext) as T
        }
    }
}

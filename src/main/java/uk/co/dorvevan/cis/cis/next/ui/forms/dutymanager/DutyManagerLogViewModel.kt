/*
 * Runs the duty manager log wizard from one StateFlow of UI state, whose draft is written to a
 * local store after edits so a started log can be resumed later. On creation it loads any started
 * draft, then the officer and site lookups; questions come once for V1 and per chosen site for V2.
 * Screens call the step methods in order (header, questions, security signature, duty manager
 * signature), and each Next validates before advancing. Submit saves the log, then uploads its
 * files one at a time, recording each in the draft. It clears the draft and local files only after
 * all of that succeeds.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.dutymanager

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.forms.DutyManagerDraftStore
import uk.co.dorvevan.cis.cis.next.data.forms.FormsException
import uk.co.dorvevan.cis.cis.next.data.forms.FormsPhotoFiles
import uk.co.dorvevan.cis.cis.next.data.forms.FormsRepository
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerLogDraft
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerQuestionAnswerInsert
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerQuestionCommon
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerSaveRequest
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerVersion
import uk.co.dorvevan.cis.cis.next.data.model.LoginResponse
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.model.QuestionAnswerDraft
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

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
    // Both flags must be set before any photo rule applies, so a question that never offers a
    // photo can never block on one.
    if (!question.askPhoto || !question.photoRequired) return false
    if (!question.askYesNo) return true
    // For example, with askPhoto, photoRequired and askYesNo all true and the answer No, this
    // returns photoOnNoRequired. The same question still unanswered returns false, so validation
    // reports the missing Yes/No first.
    return when (yesNo) {
        true -> question.photoOnYesRequired
        false -> question.photoOnNoRequired
        null -> false
    }
}

/**
 * Holds all state for one log. The version parameter only seeds the initial state; later code
 * reads the version back from uiState.
 */
class DutyManagerLogViewModel(
    version: DutyManagerVersion,
    private val sessionManager: SessionManager,
    private val appContext: Context
) : ViewModel() {

    private val repository = FormsRepository()
    private val draftStore = DutyManagerDraftStore(appContext)

    // The draft carries its version, which keys where the draft store keeps it.
    private val _uiState = MutableStateFlow(DutyManagerUiState(version = version, draft = DutyManagerLogDraft(version = version)))
    val uiState: StateFlow<DutyManagerUiState> = _uiState.asStateFlow()

    init {
        // The draft check runs before the lookups in the same coroutine, so the resume prompt is
        // set before the lookups finish. A saved draft that has not started is ignored and the
        // fresh draft stays.
        viewModelScope.launch {
            // Only offer to resume a draft that has been started.
            val saved = draftStore.load(version)
            if (saved != null && saved.hasStarted) {
                _uiState.update { it.copy(draft = saved, showResumePrompt = true) }
            }
            loadLookups()
        }
    }

    /** Clears the error shown on step 1 (its retry). */
    fun clearError() = _uiState.update { it.copy(errorMessage = null) }

    fun retryLookups() {
        // Runs the same load as init, including the V1 question fetch, after a failure has left
        // errorMessage set.
        viewModelScope.launch { loadLookups() }
    }

    private suspend fun loadLookups() {
        // Clearing errorMessage here hides an earlier failure while the retry is in flight.
        _uiState.update { it.copy(isLoadingLookups = true, errorMessage = null) }
        try {
            // Officers and sites are fetched one after the other. If either call throws, neither
            // list is stored and the exception's message is shown instead.
            val officers = repository.listOfficers()
            val sites = repository.listSites()
            _uiState.update { it.copy(isLoadingLookups = false, officers = officers, sites = sites) }
            // V1 has a single fixed question set — fetch it now. V2 is fetched
            // per chosen site.
            if (_uiState.value.version == DutyManagerVersion.V1) loadQuestions(siteId = 0)
        } catch (e: Exception) {
            // When the lookups fail, the V1 question fetch above is skipped; retryLookups runs it
            // again.
            _uiState.update { it.copy(isLoadingLookups = false, errorMessage = e.message ?: "Failed to load lookups.") }
        }
    }

    private fun loadQuestions(siteId: Int) {
        // Runs in its own coroutine, so callers such as loadLookups and selectSite return before
        // the questions arrive. Until then questions may be empty, which onStep1Next rejects.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingQuestions = true, errorMessage = null) }
            try {
                // The version is read from state rather than passed in; for V1 the site id given
                // is 0.
                val questions = repository.listQuestions(_uiState.value.version, siteId)
                // A successful load replaces the whole question list but leaves
                // currentQuestionIndex and the draft's answers as they are.
                _uiState.update { it.copy(isLoadingQuestions = false, questions = questions) }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(isLoadingQuestions = false, errorMessage = e.message ?: "Failed to load questions.")
                }
            }
        }
    }

    /** Continue the in-progress draft and pick up where it was left off. */
    fun onResumeDraft() {
        _uiState.update { it.copy(showResumePrompt = false) }
        val draft = _uiState.value.draft
        val version = _uiState.value.version
        // V1 questions are already requested by loadLookups, and a V2 draft with site id 0 has
        // nothing to load yet. So only a V2 draft with a chosen site triggers a fetch.
        if (version == DutyManagerVersion.V2 && draft.siteId != 0) {
            loadQuestions(draft.siteId)
        }
    }

    /** Supersede the in-progress draft and start a fresh log. */
    fun onDiscardDraft() {
        // The old draft is captured before the state is replaced, so its photo and signature files
        // can still be found for deletion afterwards.
        val old = _uiState.value.draft
        _uiState.update {
            it.copy(showResumePrompt = false, draft = DutyManagerLogDraft(version = it.version))
        }
        viewModelScope.launch {
            // The file list may hold null entries for signatures never captured. The stored draft
            // is cleared only after deleteAll returns.
            FormsPhotoFiles.deleteAll(appContext, allFiles(old))
            draftStore.clear(_uiState.value.version)
        }
    }

    /**
     * Collects every local file path a draft refers to: each answer's photos, the log photos and
     * both signatures. A signature that was not captured appears as null.
     */
    private fun allFiles(draft: DutyManagerLogDraft): List<String?> =
        draft.questionAnswers.flatMap { it.photoFiles } + draft.logPhotos +
                listOf(draft.securityStaffSignFile, draft.dutyManagerSignFile)

    /** Saves the current draft in the background. */
    private fun persistDraft() {
        // Each call starts its own save, which writes whatever draft _uiState holds when the
        // coroutine reads it, not a copy taken by the caller.
        viewModelScope.launch { draftStore.save(_uiState.value.draft) }
    }

    // ------------------------------------------------------------------
    // Step 1 — header
    // ------------------------------------------------------------------

    fun selectOfficer(item: MasterDataItem) {
        _uiState.update {
            // Clearing fieldError removes the "Select an officer" message once an officer is
            // chosen.
            it.copy(draft = it.draft.copy(officerId = item.id, officerName = item.name), fieldError = null)
        }
        persistDraft()
    }

    fun selectSite(item: MasterDataItem) {
        _uiState.update {
            // Answers already given for a previously chosen site stay in the draft. For V2 a new
            // question list is then fetched for this site.
            it.copy(draft = it.draft.copy(siteId = item.id, siteName = item.name), fieldError = null)
        }
        persistDraft()
        if (_uiState.value.version == DutyManagerVersion.V2) loadQuestions(item.id)
    }

    fun updateComments(value: String) {
        // Saves on every change, so each typed update starts its own draft save.
        _uiState.update { it.copy(draft = it.draft.copy(comments = value)) }
        persistDraft()
    }

    fun addLogPhoto(path: String) {
        // Caps the list at four, matching the photo1 to photo4 fields sent on save. With four
        // photos already present, take(4) keeps the first four and the new path is left out.
        _uiState.update { it.copy(draft = it.draft.copy(logPhotos = (it.draft.logPhotos + path).take(4))) }
        persistDraft()
    }

    fun removeLogPhoto(path: String) {
        // Removes both the path and the note keyed by that same path, then deletes the file and
        // saves the draft.
        _uiState.update {
            it.copy(
                draft = it.draft.copy(
                    logPhotos = it.draft.logPhotos - path,
                    logPhotoNotes = it.draft.logPhotoNotes - path
                )
            )
        }
        FormsPhotoFiles.delete(appContext, path)
        persistDraft()
    }

    fun setLogPhotoNote(path: String, note: String) {
        // Adding a pair to the map inserts or replaces the note for that path. A note is only sent
        // on save while its path is still in logPhotos.
        _uiState.update { it.copy(draft = it.draft.copy(logPhotoNotes = it.draft.logPhotoNotes + (path to note))) }
        persistDraft()
    }

    /** Validates the header and, on success, stamps the start time and moves to the questions.
     *  Returns true if it can advance. */
    fun onStep1Next(): Boolean {
        val s = _uiState.value
        // Checks run in the order officer, site, questions and stop at the first failure, so only
        // one fieldError message shows at a time. An id of 0 means nothing was chosen.
        if (s.draft.officerId == 0) {
            _uiState.update { it.copy(fieldError = "Select an officer to continue.") }
            return false
        }
        if (s.draft.siteId == 0) {
            _uiState.update { it.copy(fieldError = "Select a site to continue.") }
            return false
        }
        // An empty list also covers questions that are still loading or whose fetch failed.
        if (s.questions.isEmpty()) {
            _uiState.update { it.copy(fieldError = "No questions are available for this site yet.") }
            return false
        }
        // The start time is stamped only on the first successful pass. Going back to step 0 and
        // forward again keeps the original time, which buildSaveRequest sends as timeIn.
        _uiState.update {
            it.copy(
                step = 1,
                currentQuestionIndex = 0,
                draft = if (it.draft.timeInMillis == null)
                    it.draft.copy(timeInMillis = System.currentTimeMillis()) else it.draft,
                fieldError = null
            )
        }
        persistDraft()
        return true
    }

    /** Steps back one form step (without validating). From the signature step it goes
     *  back to the last question. */
    fun onStepBack() {
        // Steps 0 and 1 are returned unchanged here; the route sends back presses on those steps
        // to onExit and onQuestionPrevious instead.
        _uiState.update {
            when (it.step) {
                // For example, with five questions this returns to index 4; with none,
                // coerceAtLeast keeps the index at 0.
                2 -> it.copy(step = 1, currentQuestionIndex = (it.questions.size - 1).coerceAtLeast(0), fieldError = null)
                3 -> it.copy(step = 2, fieldError = null)
                else -> it
            }
        }
    }

    // ------------------------------------------------------------------
    // Step 2 — questions
    // ------------------------------------------------------------------

    private fun answerFor(questionId: Long): QuestionAnswerDraft =
        _uiState.value.draft.questionAnswers.find { it.questionId == questionId }
            ?: QuestionAnswerDraft(questionId = questionId)

    /**
     * Finds the answer for the question id, or creates a blank one, applies transform and writes
     * the result back in place. Answers therefore keep the order in which they were first edited,
     * and no second entry is added for an id already present. The whole read-modify-write runs
     * inside update.
     */
    private fun updateAnswer(questionId: Long, transform: (QuestionAnswerDraft) -> QuestionAnswerDraft) {
        _uiState.update {
            val answers = it.draft.questionAnswers.toMutableList()
            val index = answers.indexOfFirst { a -> a.questionId == questionId }
            val current = if (index >= 0) answers[index] else QuestionAnswerDraft(questionId = questionId)
            val updated = transform(current)
            if (index >= 0) answers[index] = updated else answers.add(updated)
            it.copy(draft = it.draft.copy(questionAnswers = answers))
        }
        persistDraft()
    }

    /** The in-progress answer for the currently shown question. */
    fun currentAnswer(): QuestionAnswerDraft {
        // With no current question this returns a placeholder with id 0; the placeholder is not
        // stored in the draft.
        val q = _uiState.value.currentQuestion ?: return QuestionAnswerDraft(questionId = 0L)
        return answerFor(q.id)
    }

    fun setYesNo(value: Boolean) {
        // Each answer setter below does nothing when no question is loaded, and otherwise writes
        // to the question at currentQuestionIndex.
        val q = _uiState.value.currentQuestion ?: return
        updateAnswer(q.id) { it.copy(yesNoAnswer = value) }
    }

    fun setDateAnswer(epochMillis: Long) {
        val q = _uiState.value.currentQuestion ?: return
        updateAnswer(q.id) { it.copy(dateAnswerMillis = epochMillis) }
    }

    fun setQuestionComments(value: String) {
        val q = _uiState.value.currentQuestion ?: return
        updateAnswer(q.id) { it.copy(comments = value) }
    }

    fun addQuestionPhoto(path: String) {
        val q = _uiState.value.currentQuestion ?: return
        // Same four-photo cap as the log photos: once four paths are present, take(4) drops the
        // new one.
        updateAnswer(q.id) { it.copy(photoFiles = (it.photoFiles + path).take(4)) }
    }

    fun removeQuestionPhoto(path: String) {
        val q = _uiState.value.currentQuestion ?: return
        updateAnswer(q.id) { it.copy(photoFiles = it.photoFiles - path, photoNotes = it.photoNotes - path) }
        // The file is deleted only after the path and its note have been removed from the answer
        // through updateAnswer.
        FormsPhotoFiles.delete(appContext, path)
    }

    fun setQuestionPhotoNote(path: String, note: String) {
        val q = _uiState.value.currentQuestion ?: return
        updateAnswer(q.id) { it.copy(photoNotes = it.photoNotes + (path to note)) }
    }

    /** Returns a validation message, or null when the current question is satisfied. */
    fun validateCurrentQuestion(): String? {
        val q = _uiState.value.currentQuestion ?: return null
        val answer = currentAnswer()
        // Yes/No is checked first because the photo rule below depends on that answer. For
        // example, a question asking Yes/No and requiring a photo on Yes, answered Yes with no
        // photos, returns the photo message.
        if (q.askYesNo && answer.yesNoAnswer == null) return "Please answer yes or no to proceed"
        // A date is only enforced when the question both asks for one and marks it required.
        if (q.askDateInput && q.dateRequired && answer.dateAnswerMillis == null) {
            return "Please answer to proceed"
        }
        if (isPhotoRequired(q, answer.yesNoAnswer) && answer.photoFiles.isEmpty()) {
            return "Please take photo to proceed"
        }
        return null
    }

    /** Validates the current question and advances, moving to the signature step after the
     *  last question. Returns true if it advanced. */
    fun onQuestionNext(): Boolean {
        // A refused Next stores its message in fieldError, which also makes
        // attemptedQuestionAnswers true in the state.
        val error = validateCurrentQuestion()
        if (error != null) {
            _uiState.update { it.copy(fieldError = error) }
            return false
        }
        val next = _uiState.value.currentQuestionIndex + 1
        // For example, at index 4 of five questions next is 5. The wizard then moves to step 2 and
        // currentQuestionIndex stays at 4.
        if (next >= _uiState.value.questions.size) {
            _uiState.update { it.copy(step = 2, fieldError = null) }
        } else {
            _uiState.update { it.copy(currentQuestionIndex = next, fieldError = null) }
        }
        return true
    }

    /** Steps back one question; from the first question it returns the step to 0. */
    fun onQuestionPrevious() {
        val prev = _uiState.value.currentQuestionIndex
        // From the first question the step drops to 0 with the index left at 0; onStep1Next sets
        // it to 0 again on the way back in.
        if (prev <= 0) {
            _uiState.update { it.copy(step = 0, fieldError = null) }
        } else {
            _uiState.update { it.copy(currentQuestionIndex = prev - 1, fieldError = null) }
        }
    }

    // ------------------------------------------------------------------
    // Step 3 — security staff signature
    // ------------------------------------------------------------------

    fun setOfficeRefusedToSign(refused: Boolean) {
        // The refusal flag and reason are only sent in the save request; step 3 validation checks
        // the signature alone.
        _uiState.update { it.copy(draft = it.draft.copy(officeRefusedToSignForm = refused)) }
        persistDraft()
    }

    fun setOfficeRefusedReason(reason: String) {
        _uiState.update { it.copy(draft = it.draft.copy(officeRefusedToSignFormReason = reason)) }
        persistDraft()
    }

    fun onSecuritySignCaptured(file: File) {
        // Only the absolute path is kept. buildSaveRequest later sends just the file name, and
        // uploadAllFiles uploads the file at this path.
        _uiState.update { it.copy(draft = it.draft.copy(securityStaffSignFile = file.absolutePath)) }
        persistDraft()
    }

    /** Deletes the captured security-staff signature and clears it from the draft. */
    fun clearSecuritySign() {
        // The path is read before clearing so the file can still be deleted. Dropping it from
        // uploadedFiles means a new signature saved to the same path is uploaded again rather than
        // skipped.
        val path = _uiState.value.draft.securityStaffSignFile
        _uiState.update {
            it.copy(
                draft = it.draft.copy(
                    securityStaffSignFile = null,
                    uploadedFiles = it.draft.uploadedFiles - listOfNotNull(path)
                )
            )
        }
        FormsPhotoFiles.delete(appContext, path)
        persistDraft()
    }

    /** Deletes the captured duty-manager signature and clears it from the draft. */
    fun clearDutyManagerSign() {
        // Works like clearSecuritySign for the duty manager's signature: a removed signature also
        // loses its uploaded mark.
        val path = _uiState.value.draft.dutyManagerSignFile
        _uiState.update {
            it.copy(
                draft = it.draft.copy(
                    dutyManagerSignFile = null,
                    uploadedFiles = it.draft.uploadedFiles - listOfNotNull(path)
                )
            )
        }
        FormsPhotoFiles.delete(appContext, path)
        persistDraft()
    }

    /** Validates the security-staff signature and advances to the duty-manager step.
     *  Returns true if it advanced. */
    fun onStep3Next(isSignCaptured: Boolean): Boolean {
        // Passes when the screen reports a signature drawn but not yet saved, or when a signature
        // file is already in the draft, for example after resuming.
        if (!isSignCaptured && _uiState.value.draft.securityStaffSignFile == null) {
            _uiState.update { it.copy(fieldError = "A signature is required to continue.") }
            return false
        }
        _uiState.update { it.copy(step = 3, fieldError = null) }
        return true
    }

    // ------------------------------------------------------------------
    // Step 4 — duty manager signature + submit
    // ------------------------------------------------------------------

    fun onDutyManagerSignCaptured(file: File) {
        // Only the path is stored; submit accepts either this path or its isSignCaptured flag.
        _uiState.update { it.copy(draft = it.draft.copy(dutyManagerSignFile = file.absolutePath)) }
        persistDraft()
    }

    /**
     * Saves the log (metadata), uploads all captured files, and on full success clears
     * the draft and invokes [onDone]. Files already uploaded in a previous attempt are
     * skipped.
     */
    fun submit(isSignCaptured: Boolean, onDone: () -> Unit) {
        // Validation happens before isSubmitting is set, so a missing signature shows a field
        // error without starting any network work.
        if (!isSignCaptured && _uiState.value.draft.dutyManagerSignFile == null) {
            _uiState.update { it.copy(fieldError = "A signature is required to submit.") }
            return
        }

        // s is a snapshot taken once; the coroutine uses it for the version, serverLogId and file
        // list. Upload progress is written to and read from the live state instead.
        val s = _uiState.value
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null, fieldError = null) }

        viewModelScope.launch {
            try {
                // Step A — save metadata (or skip if already done in a previous attempt).
                val logId = if (s.draft.serverLogId > 0L) {
                    s.draft.serverLogId
                } else {
                    val id = repository.saveDutyManagerLog(s.version, buildSaveRequest(s.draft))
                    _uiState.update { it.copy(draft = it.draft.copy(serverLogId = id)) }
                    persistDraft()
                    id
                }

                // Step B — upload all files, skipping already-uploaded ones.
                uploadAllFiles(s.version, logId, s.draft)

                // Step C — success.
                draftStore.clear(s.version)
                // Files are deleted using the live draft just before the next line replaces it;
                // the stored draft was cleared one line earlier.
                FormsPhotoFiles.deleteAll(appContext, allFiles(_uiState.value.draft))
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        draft = DutyManagerLogDraft(version = it.version),
                        submittedLogId = logId
                    )
                }
                // Reached only when saving and every upload succeeded; submittedLogId is set
                // before the callback runs.
                onDone()
            } catch (e: Exception) {
                // Any failure leaves the draft, its serverLogId and uploadedFiles in place.
                // Calling submit again then resumes from the first file not yet uploaded.
                _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message ?: "Failed to submit the form.") }
            }
        }
    }

    /** Uploads every captured file for this log, skipping any already marked as uploaded. */
    @Throws(FormsException::class)
    private suspend fun uploadAllFiles(version: DutyManagerVersion, logId: Long, draft: DutyManagerLogDraft) {
        // Order is signatures, then log photos, then question photos; listOfNotNull drops
        // signatures that are null.
        val toUpload = listOfNotNull(draft.securityStaffSignFile, draft.dutyManagerSignFile) +
                draft.logPhotos + draft.questionAnswers.flatMap { it.photoFiles }
        for (path in toUpload) {
            // The skip check reads the live state, so files marked earlier in this loop or in an
            // earlier attempt are not sent twice.
            if (path in _uiState.value.draft.uploadedFiles) continue // already uploaded — skip
            // Each file is marked uploaded and persisted right after its upload returns. If the
            // next upload throws, the exception leaves the loop and every file already sent stays
            // marked.
            repository.uploadFile(version, logId, File(path))
            _uiState.update {
                it.copy(draft = it.draft.copy(uploadedFiles = it.draft.uploadedFiles + path))
            }
            persistDraft()
        }
    }

    private fun buildSaveRequest(draft: DutyManagerLogDraft): DutyManagerSaveRequest {
        val user: LoginResponse? = sessionManager.currentUser.value
        // The formatter runs in UTC and the Z is a literal, so epoch millis 0 format as
        // 1970-01-01T00:00:00Z. A new formatter is built on each call.
        val isoUtc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val now = isoUtc.format(System.currentTimeMillis())

        // Each answer's photos fill photo1 to photo4 with the file name only, so a path ending in
        // a.jpg sends a.jpg. Notes are looked up by the full path, and blank notes or comments
        // become null.
        val questionAnswers = draft.questionAnswers.map { answer ->
            DutyManagerQuestionAnswerInsert(
                questionId = answer.questionId,
                yesNoAnswer = answer.yesNoAnswer,
                commentsAnswer = answer.comments.ifBlank { null },
                null,
                dateInputAnswer = answer.dateAnswerMillis?.let { isoUtc.format(it) },
                photo1 = answer.photoFiles.getOrNull(0)?.let { File(it).name },
                photo2 = answer.photoFiles.getOrNull(1)?.let { File(it).name },
                photo3 = answer.photoFiles.getOrNull(2)?.let { File(it).name },
                photo4 = answer.photoFiles.getOrNull(3)?.let { File(it).name },
                photo1Note = answer.photoFiles.getOrNull(0)?.let { answer.photoNotes[it] }?.ifBlank { null },
                photo2Note = answer.photoFiles.getOrNull(1)?.let { answer.photoNotes[it] }?.ifBlank { null },
                photo3Note = answer.photoFiles.getOrNull(2)?.let { answer.photoNotes[it] }?.ifBlank { null },
                photo4Note = answer.photoFiles.getOrNull(3)?.let { answer.photoNotes[it] }?.ifBlank { null }
            )
        }

        // With no logged-in user, dutyManagerId is 0. Without a stamped start time, timeIn
        // falls back to the same "now" used for timeOut.
        return DutyManagerSaveRequest(
            siteId = draft.siteId,
            siteName = draft.siteName,
            dutyManagerId = user?.id ?: 0,
            officerId = draft.officerId,
            comments = draft.comments,
            timeIn = draft.timeInMillis?.let { isoUtc.format(it) } ?: now,
            timeOut = now,
            dutyManagerSign = draft.dutyManagerSignFile?.let { File(it).name },
            securityStaffSign = draft.securityStaffSignFile?.let { File(it).name },
            officeRefusedToSignForm = draft.officeRefusedToSignForm,
            officeRefusedToSignFormReason = draft.officeRefusedToSignFormReason,
            photo1 = draft.logPhotos.getOrNull(0)?.let { File(it).name },
            photo2 = draft.logPhotos.getOrNull(1)?.let { File(it).name },
            photo3 = draft.logPhotos.getOrNull(2)?.let { File(it).name },
            photo4 = draft.logPhotos.getOrNull(3)?.let { File(it).name },
            photo1Note = draft.logPhotos.getOrNull(0)?.let { draft.logPhotoNotes[it] }?.ifBlank { null },
            photo2Note = draft.logPhotos.getOrNull(1)?.let { draft.logPhotoNotes[it] }?.ifBlank { null },
            photo3Note = draft.logPhotos.getOrNull(2)?.let { draft.logPhotoNotes[it] }?.ifBlank { null },
            photo4Note = draft.logPhotos.getOrNull(3)?.let { draft.logPhotoNotes[it] }?.ifBlank { null },
            questionAnswers = questionAnswers,
            uuid = draft.uuid
        )
    }

    /**
     * Ignores modelClass and always constructs a DutyManagerLogViewModel, so it fits only a
     * viewModel() call for that type, as the route makes.
     */
    class Factory(
        private val version: DutyManagerVersion,
        private val sessionManager: SessionManager,
        private val appContext: Context
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DutyManagerLogViewModel(version, sessionManager, appContext) as T
    }
}

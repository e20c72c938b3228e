/*
 * Runs a server-driven, one-question-at-a-time company form and keeps everything the screen shows
 * in a single CompanyFormUiState flow, which each step changes with copy. On creation, loadForm
 * fetches the branch, site and officer lists and the form detail, then asks for the first
 * question. Each onNext posts the pending answer and receives the next question; onPrevious asks
 * the server for the prior one. When the server returns no question, the answer header is
 * completed and finalised. The answerHeaderId the server hands back is stored in state and reused
 * for answer lists, going back and finalising.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.companyforms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.forms.CovidQuestionStepResult
import uk.co.dorvevan.cis.cis.next.data.forms.FormsRepository
import uk.co.dorvevan.cis.cis.next.data.model.CovidAnswerItemRequestDto
import uk.co.dorvevan.cis.cis.next.data.model.CovidNextQuestionRequestDto
import uk.co.dorvevan.cis.cis.next.data.model.CovidPreviousQuestionRequestDto
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

/**
 * formId is sent as headerId in every question request and identifies the form for completion and
 * finalisation.
 */
class CompanyFormViewModel(
    private val formId: Int,
    private val sessionManager: SessionManager
) : ViewModel() {

    private val repository = FormsRepository()
    /**
     * Produces the startedOn timestamp in UTC, so the value sent does not depend on the device's
     * time zone.
     */
    private val startedOnFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    /**
     * Has no explicit time zone, so it uses the device default when turning a picked date's millis
     * into the day text that is sent.
     */
    private val dateFieldFormat = SimpleDateFormat("yyyy/MM/dd", Locale.US)
    /**
     * Set at construction, then reset each time a question is put on screen, so it marks when the
     * user first saw the question being answered.
     */
    private var startedOn: String = startedOnFormat.format(Date())

    private val _uiState = MutableStateFlow(CompanyFormUiState(formId = formId))
    val uiState: StateFlow<CompanyFormUiState> = _uiState.asStateFlow()

    init {
        loadForm()
    }

    /**
     * Reruns the whole load, including the first-question request with id 0, so a retry starts the
     * question flow again from the server's answer.
     */
    fun retryLoad() = loadForm()

    private fun loadForm() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingLookups = true, errorMessage = null) }
            try {
                // The three lists and the detail are fetched one after another; any failure drops
                // them all and shows errorMessage.
                val branches  = repository.listBranches()
                val sites     = repository.listSites()
                val officers  = repository.listOfficers()

                // The detail is fetched only after all three lookup lists have succeeded.
                val detail    = repository.getCompanyFormDetail(formId)
                _uiState.update { it.copy(
                    subject         = detail.subject ?: "",
                    introNote       = detail.introductoryNote ?: "",
                    multipleOfficer = detail.multipleOfficer,
                    isLoadingLookups = false,
                    branches        = branches,
                    sites           = sites,
                    officers        = officers
                )}

                // Get first question
                val step = repository.getNextCompanyFormQuestion(
                    CovidNextQuestionRequestDto(id = 0, headerId = formId, answers = emptyList())
                )
                // Lookups are already in state here, so a failure in the first-question call still
                // leaves the lists filled.
                applyStepResult(step)
            } catch (e: Exception) {
                // Step goes to QUESTION with currentQuestion still unset, so the screen can show
                // errorMessage and offer retryLoad.
                _uiState.update { it.copy(step = CompanyFormStep.QUESTION, isLoadingLookups = false, errorMessage = e.message ?: "Failed to load form.") }
            }
        }
    }

    /**
     * Stores a new non-zero answerHeaderId, then either shows the returned question with the
     * answers so far or, when there is no question, ends the form. Because a zero id is ignored, a
     * header assigned by an earlier step is kept.
     */
    private suspend fun applyStepResult(result: CovidQuestionStepResult) {
        if (result.answerHeaderId != 0) {
            _uiState.update { it.copy(answerHeaderId = result.answerHeaderId) }
        }
        if (result.question == null) {
            val headerId = _uiState.value.answerHeaderId
            // With no header id yet, for example a form whose first request returns no question,
            // the form goes straight to COMPLETED without any server completion call.
            if (headerId > 0) finalise(headerId) else {
                _uiState.update { it.copy(step = CompanyFormStep.COMPLETED, currentQuestion = null) }
            }
            return
        }
        // Load the answers given so far
        val headerId = _uiState.value.answerHeaderId
        // Without a header nothing has been answered yet, so no answer list is requested.
        val answers  = if (headerId > 0) repository.getCompanyFormAnswers(headerId) else emptyList()
        startedOn    = startedOnFormat.format(Date())
        _uiState.update { it.copy(
            step             = CompanyFormStep.QUESTION,
            currentQuestion  = result.question,
            completedAnswers = answers
        )}
    }

    /**
     * Calls complete and then finalise in that order; the two calls take formId and headerId in
     * opposite argument orders. If either call fails, the step becomes FINALISE_FAILED, and a
     * retry repeats both calls.
     */
    private suspend fun finalise(headerId: Int) {
        _uiState.update { it.copy(step = CompanyFormStep.FINALISING, currentQuestion = null, finaliseError = null) }
        try {
            repository.completeCompanyForm(headerId, formId)

            repository.finaliseCompanyForm(formId, headerId)

            _uiState.update { it.copy(step = CompanyFormStep.COMPLETED) }
        } catch (e: Exception) {
            _uiState.update {
                it.copy(
                    step          = CompanyFormStep.FINALISE_FAILED,
                    finaliseError = e.message ?: "Couldn't finish the form. Check your connection and try again."
                )
            }
        }
    }

    fun retryFinalise() {
        val headerId = _uiState.value.answerHeaderId
        // Refuses to start a second finalise while one is already running, and does nothing if no
        // header id exists.
        if (headerId > 0 && _uiState.value.step != CompanyFormStep.FINALISING) {
            viewModelScope.launch { finalise(headerId) }
        }
    }

    fun selectBranch(item: MasterDataItem) =
        _uiState.update { it.copy(branchId = item.id, branchName = item.name, fieldError = null) }

    fun selectSite(item: MasterDataItem) =
        _uiState.update { it.copy(siteId = item.id, siteName = item.name, fieldError = null) }

    fun selectOfficer(item: MasterDataItem) =
        _uiState.update { it.copy(officerId = item.id, officerName = item.name, fieldError = null) }

    /**
     * Keeps officerIds and officerNames as parallel lists, so removal works by the shared index.
     * Example: ids [3,7] with names [A,B]; toggling 3 leaves [7] and [B].
     */
    fun toggleOfficer(item: MasterDataItem) =
        _uiState.update { state ->
            val ids   = state.officerIds.toMutableList()
            val names = state.officerNames.toMutableList()
            val idx   = ids.indexOf(item.id)
            if (idx >= 0) { ids.removeAt(idx); names.removeAt(idx) }
            else { ids.add(item.id); names.add(item.name) }
            state.copy(officerIds = ids, officerNames = names, fieldError = null)
        }

    fun selectEmployee(item: MasterDataItem) =
        _uiState.update { it.copy(employeeId = item.id, employeeName = item.name, fieldError = null) }

    fun setYesNo(value: Boolean) =
        _uiState.update { it.copy(answer = it.answer.copy(yesNo = value)) }

    fun setComments(value: String) =
        _uiState.update { it.copy(answer = it.answer.copy(comments = value)) }

    fun setDate(epochMillis: Long) =
        _uiState.update { it.copy(answer = it.answer.copy(dateAnswerMillis = epochMillis)) }

    fun toggleMultiChoice(option: String) =
        _uiState.update { state ->
            val set = state.answer.multiChoiceOptions.toMutableSet()
            // add returns false when the option is already present, so a second tap removes it.
            if (!set.add(option)) set.remove(option)
            state.copy(answer = state.answer.copy(multiChoiceOptions = set))
        }

    fun setRank(value: Int) =
        _uiState.update { it.copy(answer = it.answer.copy(rankValue = value)) }

    /**
     * Does nothing when no question is shown. Header fields must all be chosen, where 0 means not
     * chosen, before anything is sent.
     */
    fun onNext() {
        val state = _uiState.value
        val question = state.currentQuestion ?: return

        if (state.showHeaderFields) {
            // In multi-officer mode at least one toggled officer is required; otherwise the single
            // officerId must be non-zero.
            val hasOfficer = if (state.multipleOfficer) state.officerIds.isNotEmpty()
            else state.officerId != 0
            if (state.branchId == 0 || state.siteId == 0 || !hasOfficer || state.employeeId == 0) {
                _uiState.update { it.copy(fieldError = "Please select Branch, Site, Officer and Employee before continuing.") }
                return
            }
        }

        viewModelScope.launch {
            // The step is set to LOADING at once, before the network call, and any earlier field
            // or general error is cleared.
            _uiState.update { it.copy(step = CompanyFormStep.LOADING, isSaving = true, errorMessage = null, fieldError = null) }
            try {
                val request = buildRequest(question.id)
                val result  = repository.getNextCompanyFormQuestion(request)
                applyStepResult(result)
                // The pending answer is cleared only after the next step has been applied,
                // including when it finalises. On failure it is kept, so the user can send it
                // again.
                _uiState.update { it.copy(answer = CompanyFormAnswerState(), isSaving = false) }
            } catch (e: Exception) {
                // Returns to the same question with its entered values intact.
                _uiState.update { it.copy(step = CompanyFormStep.QUESTION, isSaving = false, errorMessage = e.message ?: "Failed to save answer.") }
            }
        }
    }

    fun onPrevious() {
        val state = _uiState.value
        // An empty completed list means nothing has been answered, so there is no earlier question
        // to go to.
        if (state.completedAnswers.isEmpty()) return
        viewModelScope.launch {
            _uiState.update { it.copy(step = CompanyFormStep.LOADING, isNavigatingBack = true, errorMessage = null) }
            try {
                // Uses the state captured before launch, so the header id is the one current when
                // the button was pressed.
                val result = repository.getPreviousCompanyFormQuestion(
                    CovidPreviousQuestionRequestDto(id = state.answerHeaderId, headerId = state.formId)
                )
                if (result.question != null) {
                    // Reconstruct prefilled so previously entered values are restored
                    val prevAnswer = result.question.answer
                    // Rebuilds the input from the stored answer. Multiple-choice text is split on
                    // commas, trimmed and emptied of blanks; for example "A, B," becomes {A, B}.
                    val prefilled = CompanyFormAnswerState(
                        yesNo                = prevAnswer?.yesNo,
                        comments             = prevAnswer?.comments ?: "",
                        dateAnswerMillis     = CovidDateText.parseToMillis(prevAnswer?.dateFieldText),
                        multiChoiceOptions   = prevAnswer?.multipleChoiceOptions
                            ?.split(",")?.map { it.trim() }
                            ?.filter { it.isNotEmpty() }?.toSet() ?: emptySet(),
                        rankValue            = prevAnswer?.rankValue
                    )
                    // The answer list is refreshed so it matches the question being returned to.
                    val answers = repository.getCompanyFormAnswers(state.answerHeaderId)
                    startedOn = startedOnFormat.format(Date())
                    _uiState.update {
                        it.copy(
                            step             = CompanyFormStep.QUESTION,
                            currentQuestion  = result.question,
                            completedAnswers = answers,
                            answer           = prefilled,
                            isNavigatingBack = false
                        )
                    }
                } else {
                    // If the server has no previous question, the current question and its pending
                    // answer stay as they were.
                    _uiState.update { it.copy(step = CompanyFormStep.QUESTION, isNavigatingBack = false) }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(step = CompanyFormStep.QUESTION, isNavigatingBack = false, errorMessage = e.message ?: "Failed to go back.") }
            }
        }
    }

    /**
     * Reads the state at the moment it is called and sends exactly one answer item for questionId.
     */
    private fun buildRequest(questionId: Int): CovidNextQuestionRequestDto {
        val state  = _uiState.value
        val answer = state.answer
        val headerId = state.answerHeaderId

        // Officers go as a string. In multi-officer mode the ids are joined, for example [3,7]
        // becomes "3,7"; otherwise the single id is sent, so an unset one becomes "0". Blank
        // comments and an empty choice set are sent as null rather than as empty text.
        return CovidNextQuestionRequestDto(
            id               = headerId,
            headerId         = state.formId,
            branchId         = state.branchId,
            siteId           = state.siteId,
            // officerId is either the selected id or the joined list of ids
            officerId        = if (state.multipleOfficer) state.officerIds.joinToString(",")
            else state.officerId.toString(),
            employeeId       = state.employeeId,
            answers          = listOf(
                CovidAnswerItemRequestDto(
                    answerHeaderId       = state.answerHeaderId,
                    questionItemId       = questionId,
                    startedOn            = startedOn,
                    comments             = answer.comments.takeIf { it.isNotBlank() },
                    dateField            = answer.dateAnswerMillis?.let { dateFieldFormat.format(Date(it)) },
                    // Sent as a comma-separated string
                    multipleChoiceOptions = answer.multiChoiceOptions
                        .takeIf { it.isNotEmpty() }?.joinToString(","),
                    rankValue            = answer.rankValue,
                    yesNo                = answer.yesNo
                )
            )
        )
    }

    /**
     * Passes formId and sessionManager into a new view model, since the constructor needs
     * arguments the default factory cannot supply.
     */
    class Factory(private val formId: Int, private val sessionManager: SessionManager)
        : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create ignores modelClass and always builds a
         * CompanyFormViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CompanyFormViewModel(formId, sessionManager) as T
    }
}

/*
 * Holds the whole screen state for a company form: the form's own settings, lookup lists for
 * branches, sites and officers, the header choices picked from them, the question being answered
 * with its collected answers, and saving, navigation and error flags. Every field is a val, so
 * each update produces a new instance. Header visibility is derived from answerHeaderId rather
 * than stored.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.companyforms

import uk.co.dorvevan.cis.cis.next.data.model.CovidAnswerDetailDto
import uk.co.dorvevan.cis.cis.next.data.model.CovidQuestionWithAnswerDto
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem

/**
 * Defaults describe the state before anything loads: step is LOADING, isLoadingLookups is true,
 * ids are 0 and names empty. showHeaderFields is true only while answerHeaderId is 0, so the
 * default state shows the header and any nonzero id, such as 5, hides it.
 */
data class CompanyFormUiState(
    // ── Form ───────────────────────────────────────────────────────────────
    val formId: Int = 0,
    val subject: String = "",
    val introNote: String = "",
    val multipleOfficer: Boolean = false,
    val step: CompanyFormStep = CompanyFormStep.LOADING,

    // ── Loading flags ──────────────────────────────────────────────────────
    val isLoadingLookups: Boolean = true,

    // ── Lookup lists ───────────────────────────────────────────────────────
    val branches: List<MasterDataItem> = emptyList(),
    val sites: List<MasterDataItem> = emptyList(),
    val officers: List<MasterDataItem> = emptyList(),

    // ── Header selections ──────────────────────────────────────────────────
    val branchId: Int = 0,
    val branchName: String = "",
    val siteId: Int = 0,
    val siteName: String = "",
    val officerId: Int = 0,
    val officerName: String = "",
    val officerIds: List<Int> = emptyList(),
    val officerNames: List<String> = emptyList(),
    val employeeId: Int = 0,
    val employeeName: String = "",

    // ── Answer header ──────────────────────────────────────────────────────
    val answerHeaderId: Int = 0,

    // ── Questions ──────────────────────────────────────────────────────────
    val currentQuestion: CovidQuestionWithAnswerDto? = null,
    val answer: CompanyFormAnswerState = CompanyFormAnswerState(),
    val completedAnswers: List<CovidAnswerDetailDto> = emptyList(),

    // ── UI state ───────────────────────────────────────────────────────────
    val isSaving: Boolean = false,
    val isNavigatingBack: Boolean = false,
    val errorMessage: String? = null,
    val fieldError: String? = null,
    val finaliseError: String? = null
) {
    // Header fields are shown until an answer header has been created
    val showHeaderFields: Boolean get() = answerHeaderId == 0
}

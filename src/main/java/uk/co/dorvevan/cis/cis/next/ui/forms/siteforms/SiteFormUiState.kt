package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormQuestionDto

/** UiState para o fluxo de preenchimento do site form. */
data class SiteFormUiState(
    val formId: Int = 0,
    val step: SiteFormStep = SiteFormStep.LOADING,
    val title: String = "",
    val introNote: String = "",
    val anonymous: Boolean = false,
    val multipleOfficer: Boolean = false,
    val questions: List<SiteFormQuestionDto> = emptyList(),
    val answers: Map<Int, SiteFormAnswerState> = emptyMap(),
    val notes: String = "",
    val officers: List<MasterDataItem> = emptyList(),
    val officerId: Int = 0,
    val officerName: String = "",
    val officerIds: List<Int> = emptyList(),
    val officerNames: List<String> = emptyList(),
    val employeeId: Int = 0,
    val employeeName: String = "",
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val submittedResponseId: Int? = null,
    /** IDs das questions com erro de validação. */
    val invalidQuestionIds: Set<Int> = emptySet(),
    /** Documento em visualização. null = nenhum. */
    val viewingDocument: DocumentViewState? = null,
    /** true quando o prompt de retomada de rascunho deve ser mostrado. */
    val showResumePrompt: Boolean = false,
) {
    /**
     * Há algo preenchido que ainda NÃO foi submetido? Só conta no passo FORM:
     * notas ou qualquer campo de resposta preenchido.
     */
    val hasUnsavedChanges: Boolean
        get() = when (step) {
            // Only the FORM step counts; in LOADING or any other step this is false even when
            // notes or answers are held.
            SiteFormStep.FORM ->
                notes.isNotBlank() ||
                    answers.values.any {
                        // One filled field in any answer is enough to mark the form as changed; a
                        // comment made only of whitespace does not count.
                        it.yesNo != null ||
                            it.comment.isNotBlank() ||
                            it.multiChoiceOptions.isNotEmpty() ||
                            it.rankValue != null ||
                            it.dateMillis != null ||
                            it.photoFile != null ||
                            it.signatureDataUrl != null
                    }
            else -> false
        }
}

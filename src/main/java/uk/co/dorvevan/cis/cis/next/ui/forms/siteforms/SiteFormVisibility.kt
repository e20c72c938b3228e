package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

import uk.co.dorvevan.cis.cis.next.data.model.SiteFormQuestionDto

/**
 * A [question] é visível dado o mapa atual de [answers] (questionId -> estado)?
 * Usa `conditionQuestionId` / `conditionOperator` / `conditionValue`.
 */
fun isQuestionVisible(
    question: SiteFormQuestionDto,
    answers: Map<Int, SiteFormAnswerState>,
): Boolean {
    // A question with no condition question is always visible.
    val conditionId = question.conditionQuestionId ?: return true
    val operator = question.conditionOperator
    // A condition id without an operator, null or empty, also leaves the question shown.
    if (operator.isNullOrEmpty()) return true
    val conditionAnswer = answers[conditionId]

    return when (operator) {
        "YesNoEquals" -> {
            // Only the exact string "true" expects Yes; any other value, null included, expects
            // No. An unanswered condition hides the question either way.
            val expected = question.conditionValue == "true"
            conditionAnswer != null && conditionAnswer.yesNo == expected
        }
        "MultipleChoiceContains" -> {
            // Não visível se não houver resposta à condition; senão, o valor da
            // condição precisa estar entre as opções marcadas.
            conditionAnswer?.multiChoiceOptions?.contains(question.conditionValue) ?: false
        }
        "RankEquals" -> {
            val rank = conditionAnswer?.rankValue
            // Rank is compared as text, so a condition value of "3" matches rank 3 but "03" does
            // not.
            rank != null && rank.toString() == question.conditionValue
        }
        // Operador desconhecido: mostra por padrão.
        else -> true
    }
}

/** Perguntas visíveis [questions] sob o mapa de [answers]. */
fun visibleQuestions(
    questions: List<SiteFormQuestionDto>,
    answers: Map<Int, SiteFormAnswerState>,
): List<SiteFormQuestionDto> =
    questions.filter { isQuestionVisible(it, answers) }

/**
 * Uma question está "respondida" para validação se TODOS os elementos que ela
 * habilita estão preenchidos: YesNo, Comment, MultiChoice, Rank, Date, Photo e Signature.
 */
fun isQuestionAnswered(
    question: SiteFormQuestionDto,
    answer: SiteFormAnswerState?,
): Boolean {
    // A missing answer is checked as an empty one, so any enabled element makes it unanswered; a
    // question with no elements enabled always counts as answered.
    val a = answer ?: SiteFormAnswerState()
    if (question.yesNoEnabled && a.yesNo == null) return false
    if (question.commentEnabled && a.comment.isBlank()) return false
    if (question.multipleChoiceEnabled && a.multiChoiceOptions.isEmpty()) return false
    if (question.rankEnabled && a.rankValue == null) return false
    if (question.dateEnabled && a.dateMillis == null) return false
    if (question.photoEnabled && a.photoFile == null) return false
    if (question.signatureEnabled && a.signatureDataUrl == null) return false
    return true
}

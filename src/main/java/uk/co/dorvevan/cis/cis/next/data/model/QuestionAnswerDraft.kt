/*
 * Holds one question's unsaved answer; every field except questionId defaults to null or empty.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class QuestionAnswerDraft(
    val questionId: Long,
    val yesNoAnswer: Boolean? = null,
    val dateAnswerMillis: Long? = null,
    val comments: String = "",
    val photoFiles: List<String> = emptyList(),
    val photoNotes: Map<String, String> = emptyMap()
)

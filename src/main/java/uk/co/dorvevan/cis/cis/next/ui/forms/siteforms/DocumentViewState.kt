/*
 * Describes one question's document view, which starts as LOADING with no bytes and no error
 * message.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

data class DocumentViewState(
    val questionId: Int,
    val fileName: String,
    val status: DocumentViewStatus = DocumentViewStatus.LOADING,
    val bytes: ByteArray? = null,
    val errorMessage: String? = null,
)

package uk.co.dorvevan.cis.cis.next.ui.support

/**
 * Every field has a default, so SupportUiState() is an empty, idle, unsubmitted form.
 */
data class SupportUiState(
    val subject: String = "",
    val description: String = "",
    val isSubmitting: Boolean = false,
    /** Inline form error (validation or a submission failure). */
    val errorMessage: String? = null,
    /** Flipped once the ticket is created. */
    val submitted: Boolean = false
)

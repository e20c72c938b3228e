package uk.co.dorvevan.cis.cis.next.ui.login

/**
 * User-facing state for the login screen, held by LoginViewModel.
 */
data class LoginUiState(
    val username: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
)

/*
 * Drives the login screen by holding an immutable LoginUiState in a MutableStateFlow and replacing
 * it on every change. Text edits update the fields, and login() validates them, calls the login
 * endpoint in viewModelScope, then either shows an error or records the session. Any pending login
 * notice seeds the initial info message, and Factory builds the view model with its
 * SessionManager.
 */
package uk.co.dorvevan.cis.cis.next.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.model.LoginResponse
import uk.co.dorvevan.cis.cis.next.data.model.LoginV2Request
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule
import uk.co.dorvevan.cis.cis.next.data.session.SessionEvents
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

class LoginViewModel(
    private val sessionManager: SessionManager,
) : ViewModel() {

    /**
     * consumeLoginNotice() is called only here, once per instance, so a notice that arrives later
     * is not picked up by this state.
     */
    private val _uiState = MutableStateFlow(
        LoginUiState(infoMessage = SessionEvents.consumeLoginNotice()),
    )
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Each edit clears errorMessage so an old failure disappears as the user types, while
     * infoMessage is left as it was.
     */
    fun onUsernameChange(value: String) {
        _uiState.update { it.copy(username = value, errorMessage = null) }
    }

    fun onPasswordChange(value: String) {
        _uiState.update { it.copy(password = value, errorMessage = null) }
    }

    /**
     * Sends the login request and, on success, hands the result to
     * SessionManager.onLoginSuccess() before invoking [onSuccess] so the UI
     * can navigate to the next screen.
     */
    fun login(onSuccess: () -> Unit) {
        // The fields are captured before the coroutine starts, so edits made during loading don't
        // change the request.
        val current = _uiState.value
        if (current.username.isBlank() || current.password.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Username and password are required.") }
            return
        }

        _uiState.update { it.copy(isLoading = true, errorMessage = null) }

        viewModelScope.launch {
            try {
                // Only the username is trimmed, and the password is sent exactly as typed.
                val response = NetworkModule.apiService.loginV2(
                    LoginV2Request(
                        Username = current.username.trim(),
                        Password = current.password,
                        AppVersion = "1.14.0",
                    ),
                )
                // If a failure's data is a JSON string, that string becomes the message. If data
                // is null, or asString throws, runCatching yields null and the text falls back to
                // "Login failed."
                if (!response.isSuccess || response.data == null) {
                    val message = response.data
                        ?.let { runCatching { it.asString }.getOrNull() }
                        ?: "Login failed."
                    _uiState.update { it.copy(isLoading = false, errorMessage = message) }
                    return@launch
                }
                // A throw from the call, from parsing or from onLoginSuccess ends in the catch
                // below, which always shows the connection message.
                val login = NetworkModule.gson.fromJson(response.data, LoginResponse::class.java)
                sessionManager.onLoginSuccess(login)
                _uiState.update { it.copy(isLoading = false) }
                onSuccess()
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Could not reach the server. Check your connection and try again.",
                    )
                }
            }
        }
    }

    /**
     * create ignores modelClass and always returns a LoginViewModel, so this factory serves only
     * that class.
     */
    class Factory(private val sessionManager: SessionManager) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return LoginViewModel(sessionManager) as T
        }
    }
}

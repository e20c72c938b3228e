/*
 * Holds the support-ticket form as one state flow. Edits clear any error, and submit validates
 * locally, then sends the ticket through the repository on the view-model scope. The outcome lands
 * back in the same state as either a submitted flag or an error message.
 */
package uk.co.dorvevan.cis.cis.next.ui.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.data.support.SupportException
import uk.co.dorvevan.cis.cis.next.data.support.SupportRepository

/**
 * Backs the support-ticket form.
 */
class SupportViewModel(
    private val sessionManager: SessionManager
) : ViewModel() {
    private val repository = SupportRepository()
    private val _uiState = MutableStateFlow(SupportUiState())
    val uiState: StateFlow<SupportUiState> = _uiState.asStateFlow()

    fun updateSubject(value: String) = _uiState.update { it.copy(subject = value, errorMessage = null) }
    fun updateDescription(value: String) = _uiState.update { it.copy(description = value, errorMessage = null) }

    fun submit() {
        // The state is read once here, so text edited while the request runs isn't sent. The
        // subject is checked before the description, so when both are blank only the subject error
        // shows.
        val state = _uiState.value
        if (state.subject.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Enter a subject.") }
            return
        }
        if (state.description.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Enter a description.") }
            return
        }
        // The user's code serves as the ticket email; a missing user or a blank code stops here
        // without a request.
        val email = sessionManager.currentUser.value?.code
        if (email.isNullOrBlank()) {
            _uiState.update { it.copy(errorMessage = "Couldn't determine your account email. Try logging in again.") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
            try {
                repository.createTicket(
                    email = email,
                    subject = state.subject.trim(),
                    description = state.description.trim()
                )
                _uiState.update { it.copy(isSubmitting = false, submitted = true) }
            } catch (e: SupportException) {
                // SupportException is caught first so that its own message, or a fallback when it
                // is null, is shown. Any other exception is reported as being offline.
                _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message ?: "Failed to submit your request.") }
            } catch (e: Exception) {
                _uiState.update { it.copy(isSubmitting = false, errorMessage = "No connection — try again once you're back online.") }
            }
        }
    }

    /**
     * Builds the view model with the given session manager, whatever class is requested.
     */
    class Factory(private val sessionManager: SessionManager) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SupportViewModel(sessionManager) as T
    }
}

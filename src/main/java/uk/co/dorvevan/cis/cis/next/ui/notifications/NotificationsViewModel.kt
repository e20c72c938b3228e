/*
 * Loads recent patrol duty notification history and publishes it as a read-only StateFlow of
 * NotificationsUiState. Each refresh(), including the one run at creation, launches in
 * viewModelScope, marks loading, queries PatrolDutyRepository and stores either the list or an
 * error. Factory builds it with a userId.
 */
package uk.co.dorvevan.cis.cis.next.ui.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.patrolduty.PatrolDutyRepository

/**
 * Passed as the day count of the history query, so changing it widens or narrows what is loaded.
 */
private const val HISTORY_WINDOW_DAYS = 7

class NotificationsViewModel(private val userId: Int) : ViewModel() {
    private val repository = PatrolDutyRepository()

    private val _uiState = MutableStateFlow(NotificationsUiState())
    val uiState: StateFlow<NotificationsUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Clears any earlier error first, so a retry that succeeds shows no stale message.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                repository.getNotificationHistory(HISTORY_WINDOW_DAYS)
            }.onSuccess { notifications ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        notifications = notifications
                    )
                }
            }.onFailure {
                // Copies from the current state, so notifications from an earlier successful load
                // stay alongside the error.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Couldn't load notifications."
                    )
                }
            }
        }
    }

    class Factory(private val userId: Int) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = NotificationsViewModel(userId) as T
    }
}

/*
 * Loads upcoming patrol duties into a StateFlow that the UI observes. A first load runs on
 * construction, and refresh repeats it: it marks loading, then stores the list or sets the failure
 * flag.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrolduty

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import uk.co.dorvevan.cis.cis.next.data.patrolduty.PatrolDutyRepository

class UpcomingDutiesViewModel(private val userId: Int) : ViewModel() {

    private val repository = PatrolDutyRepository()

    private val _uiState = MutableStateFlow(UpcomingDutiesUiState())
    val uiState: StateFlow<UpcomingDutiesUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // Requests 3 upcoming duties; runCatching routes any thrown error to the failure
            // branch.
            runCatching { repository.getUpcoming(3) }
                .onSuccess { duties ->
                    _uiState.update { it.copy(isLoading = false, duties = duties, loadFailed = false) }
                }
                .onFailure {
                    // On failure the previously loaded duties stay, and only the flags change.
                    _uiState.update { it.copy(isLoading = false, loadFailed = true) }
                }
        }
    }

    /**
     * This factory is needed because the view model takes a userId. The cast is unchecked because
     * create ignores modelClass.
     */
    class Factory(private val userId: Int) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return UpcomingDutiesViewModel(userId) as T
        }
    }
}

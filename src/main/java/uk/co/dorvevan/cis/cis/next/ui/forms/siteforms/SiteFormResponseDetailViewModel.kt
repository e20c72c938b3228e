/*
 * Loads one response's detail once, when the view model is created, with the Factory passing the
 * response id to the constructor. A single update then moves state from LOADING to LOADED or
 * ERROR, and nothing here retries.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.forms.FormsRepository

/**
 * Fetches one site-form response's full detail on init and exposes it as
 * [SiteFormResponseDetailUiState]; failures move the state to
 * [SiteFormResponseDetailStatus.ERROR] with a message.
 */
internal class SiteFormResponseDetailViewModel(
    private val responseId: Int,
) : ViewModel() {
    private val repository: FormsRepository = FormsRepository()

    /**
     * Defaults give LOADING with no response or message, so the screen shows loading until the
     * fetch ends.
     */
    private val _uiState = MutableStateFlow(SiteFormResponseDetailUiState())
    val uiState: StateFlow<SiteFormResponseDetailUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            try {
                val response = repository.getMySiteFormResponse(responseId)
                _uiState.update {
                    it.copy(status = SiteFormResponseDetailStatus.LOADED, response = response)
                }
            } catch (e: Exception) {
                // Copying keeps the response field null on failure, and an exception without a
                // message falls back to fixed text.
                _uiState.update {
                    it.copy(
                        status = SiteFormResponseDetailStatus.ERROR,
                        errorMessage = e.message ?: "Failed to load response.",
                    )
                }
            }
        }
    }

    class Factory(
        private val responseId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * Returns this view model whatever modelClass asks for, which is the unchecked cast the
         * warning covers.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SiteFormResponseDetailViewModel(responseId) as T
        }
    }
}

/*
 * Reload, search and paging calls all go through one private fetch, which asks the repository for
 * a page and writes the reply into a single state flow. Search input is debounced by cancelling
 * and relaunching one delayed job. Each fetch runs as its own coroutine, so replies can arrive in
 * any order. A reply is applied only while its search text still matches the stored query.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.forms.FormsRepository

const val SITE_FORMS_PAGE_SIZE = 10

class SiteFormsListViewModel : ViewModel() {

    private val repository: FormsRepository = FormsRepository()

    private val _uiState = MutableStateFlow(SiteFormsListUiState())
    val uiState: StateFlow<SiteFormsListUiState> = _uiState.asStateFlow()

    private var searchJob: Job? = null

    /**
     * Refetches the stored page and query; a refresh sets isRefreshing rather than isLoading.
     */
    fun load(isRefresh: Boolean = false) {
        fetch(_uiState.value.page, _uiState.value.searchQuery, isRefresh)
    }

    fun onSearchQueryChange(query: String) {
        // The query is stored at once, before the debounce, so any reply still in flight for the
        // older text fails the check in fetch and is dropped.
        _uiState.update { it.copy(searchQuery = query) }
        // Cancelling the pending job restarts the 350 ms wait, so typing "abc" quickly sends one
        // request, for "abc".
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(350) // debounce — wait for user to stop typing before sending request
            // A new query always restarts at page 0.
            fetch(page = 0, search = query)
        }
    }

    fun goToPage(page: Int) {
        val state = _uiState.value
        // Pages outside 0 to totalPages minus 1, and the page already shown, are ignored.
        if (page < 0 || page >= state.totalPages || page == state.page) return
        fetch(page = page, search = state.searchQuery)
    }

    private fun fetch(page: Int, search: String, isRefresh: Boolean = false) {
        viewModelScope.launch {
            _uiState.update {
                if (isRefresh) it.copy(isRefreshing = true, errorMessage = null)
                else it.copy(isLoading = true, errorMessage = null)
            }
            try {
                val result = repository.listSiteForms(
                    page,
                    SITE_FORMS_PAGE_SIZE,
                    search,
                )
                // The page is committed only on success, so a failed request leaves the previous
                // page and its forms in place. A reply for a query the user has since changed is
                // dropped; the newer query's own fetch follows.
                _uiState.update {
                    if (it.searchQuery != search) it else it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        forms = result.forms,
                        page = page,
                        searchQuery = search,
                        totalCount = result.totalCount,
                    )
                }
            } catch (e: Exception) {
                // The same stale-query guard applies as on success; an exception with no message
                // falls back to the fixed text.
                _uiState.update {
                    if (it.searchQuery != search) it else it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = e.message ?: "Failed to load forms.",
                    )
                }
            }
        }
    }

    /**
     * Builds the view model with no arguments; the unchecked cast holds only when
     * SiteFormsListViewModel is the class requested.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SiteFormsListViewModel() as T
    }
}

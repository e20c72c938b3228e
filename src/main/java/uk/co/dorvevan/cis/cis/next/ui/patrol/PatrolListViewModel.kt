/*
 * Drives the patrol list screen for one site through a single PatrolListUiState flow. Patrol lists
 * and the site's Snap Patrol are fetched from PatrolRepository, and each successful fetch is
 * written to PatrolListCache so that a later network failure can fall back to the stored copy.
 * Every step rewrites the state with copy, so loading flags, errors and the cached-list marker
 * change together. The first load starts from init, and loadPatrols can be called again to retry.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolListCache
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolRepository
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

class PatrolListViewModel(
    private val session: PatrolSession,
    private val sessionManager: SessionManager,
    appContext: Context,
) : ViewModel() {
    private val repository = PatrolRepository()
    private val cache = PatrolListCache(appContext)

    /**
     * Seeding the state with the session means it carries the session from the first emission,
     * before any fetch completes.
     */
    private val _uiState = MutableStateFlow(PatrolListUiState(session = session))
    val uiState: StateFlow<PatrolListUiState> = _uiState.asStateFlow()

    init {
        loadPatrols()
    }

    fun loadPatrols() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                val patrols = repository.listPatrolsBySite(session.siteId)
                // Clearing isShowingCachedList here lets a successful retry drop the cached-list
                // marker, and the cache is written only after the fresh list is already in the
                // state.
                _uiState.update { it.copy(isLoading = false, patrols = patrols, isShowingCachedList = false) }
                cache.save(session.siteId, patrols)
            } catch (t: Exception) {
                // Fall back to the last cached list before surfacing an error.
                val cached = cache.load(session.siteId)
                if (cached != null) {
                    _uiState.update {
                        it.copy(isLoading = false, patrols = cached, errorMessage = null, isShowingCachedList = true)
                    }
                } else {
                    // With no cached list, patrols keeps whatever it held before, so a failed
                    // retry after an earlier success still shows the old list alongside
                    // errorMessage.
                    _uiState.update {
                        it.copy(isLoading = false, errorMessage = t.message ?: "Failed to load patrols.")
                    }
                }
            }
        }
    }

    // Fetches the site's Snap Patrol, caches it and hands it to onOpen.
    // Ignored while a fetch is already running.
    fun openSnapPatrol(onOpen: (PatrolModel) -> Unit) {
        if (_uiState.value.isFetchingSnapPatrol) return
        viewModelScope.launch {
            _uiState.update { it.copy(isFetchingSnapPatrol = true, snapErrorMessage = null) }
            try {
                val snapPatrol = repository.getSnapPatrol(session.siteId, session.officerSession)
                cache.saveSnapPatrol(session.siteId, snapPatrol)
                _uiState.update { it.copy(isFetchingSnapPatrol = false) }
                // The fetching flag is cleared before onOpen runs, so the callback sees the state
                // already idle.
                onOpen(snapPatrol)
            } catch (t: Exception) {
                // Fall back to the Snap Patrol last cached for this site.
                val cachedSnapPatrol = cache.loadSnapPatrol(session.siteId)
                if (cachedSnapPatrol != null) {
                    _uiState.update { it.copy(isFetchingSnapPatrol = false) }
                    onOpen(cachedSnapPatrol)
                } else {
                    // snapErrorMessage is set only when both the fetch and the cache lookup fail,
                    // and the next call clears it when it starts.
                    _uiState.update {
                        it.copy(
                            isFetchingSnapPatrol = false,
                            snapErrorMessage = t.message ?: "Couldn't load the Snap Patrol. Try again once you're online.",
                        )
                    }
                }
            }
        }
    }

    fun switchOfficerOrSite(onDone: () -> Unit) {
        onDone()
    }

    class Factory(
        private val session: PatrolSession,
        private val sessionManager: SessionManager,
        private val appContext: Context,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create returns a PatrolListViewModel whatever modelClass
         * is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PatrolListViewModel(session, sessionManager, appContext) as T
    }
}

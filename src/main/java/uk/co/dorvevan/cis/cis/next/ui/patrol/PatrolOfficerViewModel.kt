/*
 * Drives an officer-and-site selection screen through one immutable state object in a StateFlow,
 * which each action rewrites with copy. Sites and officers start loading as soon as the view model
 * is created. Picking a site or officer, typing a PIN and searching by PIN each update that state
 * independently. Confirm checks the selections, then verifies through the repository on the view
 * model scope and calls back with a session only on success.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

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
import uk.co.dorvevan.cis.cis.next.data.device.InstallId
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolException
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolRepository
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

/**
 * Officer + site + PIN selection. Loads the accessible sites and officers, then verifies the
 * chosen officer's PIN on confirm. Officers can also be looked up by an exact-match debounced
 * search on a 6-digit PIN. On success it hands the verified [PatrolSession] back to the caller.
 */
class PatrolOfficerViewModel(
    private val sessionManager: SessionManager,
) : ViewModel() {

    /**
     * The repository is created here rather than injected, so the factory supplies only the
     * session manager.
     */
    private val repository = PatrolRepository()

    private val _uiState = MutableStateFlow(PatrolOfficerUiState())
    val uiState: StateFlow<PatrolOfficerUiState> = _uiState.asStateFlow()

    /**
     * Holds the one pending PIN lookup, so a new query or an officer selection can cancel it
     * before it writes stale matches.
     */
    private var officerPinSearchJob: Job? = null

    init {
        viewModelScope.launch { loadLookups() }
    }

    private suspend fun loadLookups() {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        try {
            val sites = repository.listAccessibleSites()
            // Sites and officers load one after the other, so a failure in either skips the
            // success update and neither list is stored.
            val officers = repository.listOfficers()
            _uiState.update { it.copy(isLoading = false, sites = sites, officers = officers) }
        } catch (e: Exception) {
            _uiState.update {
                it.copy(isLoading = false, errorMessage = e.message ?: "Failed to load officers/sites.")
            }
        }
    }

    fun selectSite(site: MasterDataItem) {
        _uiState.update { it.copy(selectedSite = site, errorMessage = null) }
    }

    fun selectOfficer(officer: MasterDataItem) {
        _uiState.update { it.copy(selectedOfficer = officer, errorMessage = null) }
        // Clear any stale PIN-lookup matches once an officer is chosen.
        officerPinSearchJob?.cancel()
        _uiState.update { it.copy(officerPinMatches = emptyList()) }
    }

    /** Debounced exact-match lookup of an officer by a 6-digit PIN. */
    fun onOfficerSearchQueryChanged(query: String) {
        officerPinSearchJob?.cancel()
        // Only exactly six digits start a lookup. For example, "12345" or "12a456" cancels any
        // pending search and empties the matches, writing state only when there were matches to
        // clear.
        if (query.length != 6 || !query.all { it.isDigit() }) {
            if (_uiState.value.officerPinMatches.isNotEmpty()) {
                _uiState.update { it.copy(officerPinMatches = emptyList()) }
            }
            return
        }

        officerPinSearchJob = viewModelScope.launch {
            // Cancelling the job during this delay drops the query, so only a query left unchanged
            // for the debounce window reaches the repository.
            delay(DEBOUNCE_MS)
            // A lookup failure is shown as no matches rather than as an error.
            val matches = runCatching { repository.findOfficerByPin(query) }.getOrDefault(emptyList())
            _uiState.update { it.copy(officerPinMatches = matches) }
        }
    }

    fun updatePin(value: String) {
        _uiState.update { it.copy(pin = value) }
    }

    /** Verify the PIN and, on success, hand the session to the caller. */
    fun confirm(onSuccess: (PatrolSession) -> Unit) {
        // The state is read once, so the checks and the PIN sent all come from this snapshot even
        // if the state changes while verification runs.
        val state = _uiState.value
        val site = state.selectedSite
        val officer = state.selectedOfficer

        // Checks run in the order site, officer, PIN, so only the first missing item is reported.
        if (site == null) {
            _uiState.update { it.copy(errorMessage = "Select a site to continue.") }
            return
        }
        if (officer == null) {
            _uiState.update { it.copy(errorMessage = "Select an officer to continue.") }
            return
        }
        if (state.pin.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Enter your PIN to continue.") }
            return
        }

        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            // Renew the session if needed; a failed renewal is ignored.
            runCatching { sessionManager.renewIfNeeded() }
            try {
                // The PIN is trimmed before sending, matching the blank check above, which also
                // ignores whitespace.
                val verified = repository.verifyOfficer(
                    officerId = officer.id,
                    pin = state.pin.trim(),
                    deviceId = InstallId.value,
                )
                // Don't retain the cleartext PIN in state once it has been consumed.
                _uiState.update { it.copy(isLoading = false, pin = "") }
                onSuccess(
                    PatrolSession(
                        officerId = verified.officerId,
                        officerName = verified.officerName.ifBlank { officer.name },
                        siteId = site.id,
                        siteName = site.name,
                        officerSession = verified.officerSession,
                        officerSessionExpiresAt = PatrolSession.parseExpiry(verified.expiresAt),
                    )
                )
            } catch (e: PatrolException) {
                // A PatrolException keeps its own message, while any other exception gets a
                // generic connection message.
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = e.message ?: "Incorrect officer or PIN.")
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = "Couldn't verify your PIN. Check your connection and try again.")
                }
            }
        }
    }

    class Factory(
        private val sessionManager: SessionManager,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because this factory builds a PatrolOfficerViewModel whatever
         * class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PatrolOfficerViewModel(sessionManager) as T
    }

    companion object {
        /**
         * Debounce window for the PIN search, in milliseconds.
         */
        private const val DEBOUNCE_MS = 300L
    }
}

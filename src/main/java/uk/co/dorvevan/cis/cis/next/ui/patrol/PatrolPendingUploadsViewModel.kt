package uk.co.dorvevan.cis.cis.next.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolSyncManager
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PatrolDao
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PendingUploadRow

/**
 * Drives the "Pending Uploads" screen. Reads the upload queue from
 * [PatrolDao.observeUploadRows].
 *
 * [refreshNow] calls [PatrolSyncManager.kick]; the UI shows a brief
 * refresh indicator (600 ms) afterwards.
 */
class PatrolPendingUploadsViewModel(dao: PatrolDao) : ViewModel() {

    /**
     * Keeps the DAO query alive 5 s after the last collector leaves, so a quick resubscribe reuses
     * it; emits an empty list before the first result.
     */
    val rows: StateFlow<List<PendingUploadRow>> =
        dao.observeUploadRows()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Drives the refresh indicator after a sync kick or retry.
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    /** Kicks the sync manager. */
    fun refreshNow() {
        _isRefreshing.value = true
        PatrolSyncManager.kick()
        viewModelScope.launch {
            // The indicator runs for a fixed 600 ms and does not wait for the sync to finish.
            delay(600)
            _isRefreshing.value = false
        }
    }

    /**
     * Asks the sync manager to retry dead-lettered rows.
     */
    fun retryFailed() {
        // Shows the same 600 ms indicator as refreshNow.
        _isRefreshing.value = true
        PatrolSyncManager.retryDeadLettered()
        viewModelScope.launch {
            delay(600)
            _isRefreshing.value = false
        }
    }

    class Factory(private val dao: PatrolDao) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PatrolPendingUploadsViewModel(dao) as T
    }
}

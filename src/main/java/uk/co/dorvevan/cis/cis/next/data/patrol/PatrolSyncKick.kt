package uk.co.dorvevan.cis.cis.next.data.patrol

import uk.co.dorvevan.cis.cis.next.widgets.PendingSyncStatusWidget

/**
 * Refreshes the pending-sync widget, then runs one drain.
 * Requires `appContext` to have been initialised.
 */
suspend fun kickSync() {
    // The widget refresh runs before the drain, so it does not reflect this drain's result.
    PendingSyncStatusWidget.refresh(PatrolSyncManager.appContext)
    PatrolSyncManager.drainOnce()
}

package uk.co.dorvevan.cis.cis.next.data.patrol

/** Resets every dead-lettered entry, then runs one drain. */
suspend fun retryDeadLetteredSync() {
    PatrolSyncManager.dao.resetDeadLettered()
    // The reset comes first so that the reset entries can be attempted in this same drain.
    PatrolSyncManager.drainOnce()
}

package uk.co.dorvevan.cis.cis.next.data.patrol

import kotlinx.coroutines.delay

/**
 * Sync loop: drains once 5 seconds after start, then once every
 * 20 seconds for as long as the coroutine runs.
 */
suspend fun startSyncLoop() {
    delay(PatrolSyncManager.INITIAL_DELAY_MS)
    PatrolSyncManager.drainOnce()
    // This never ends by itself; only cancelling the coroutine, which interrupts delay, stops it.
    while (true) {
        delay(PatrolSyncManager.LOOP_INTERVAL_MS)
        PatrolSyncManager.drainOnce()
    }
}

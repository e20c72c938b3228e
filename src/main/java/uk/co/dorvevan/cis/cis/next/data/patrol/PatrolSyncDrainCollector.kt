/*
 * Runs one PatrolSyncManager.drainOnce for each emitted value, whatever that value is.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol

import kotlinx.coroutines.flow.FlowCollector

internal val PatrolSyncDrainCollector: FlowCollector<Boolean> = FlowCollector {
    // online -> drain
    PatrolSyncManager.drainOnce()
}

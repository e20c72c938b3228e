/*
 * Collects ConnectivityObserver.isOnline and drains once for each true value it emits.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol

import uk.co.dorvevan.cis.cis.next.data.network.ConnectivityObserver

suspend fun observeConnectivity() {
    PatrolSyncFilteredOnline(ConnectivityObserver.isOnline).collect(PatrolSyncDrainCollector)
}

/*
 * Wraps a Boolean flow so collectors see only its true values; the filtering happens in
 * PatrolSyncFilteredOnlineCollector.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PatrolSyncFilteredOnline(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PatrolSyncFilteredOnlineCollector(collector))
    }
}

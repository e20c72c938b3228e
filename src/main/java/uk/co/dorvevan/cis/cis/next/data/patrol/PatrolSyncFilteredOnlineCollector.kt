/*
 * Forwards each true value to the downstream collector and drops every false one without emitting
 * anything.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol

import kotlinx.coroutines.flow.FlowCollector

internal class PatrolSyncFilteredOnlineCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}

/*
 * Folds each emitted list of queued scans into the view model's shared UI state through its
 * _uiState flow.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PendingPatrolScanEntity

/** Updates the already-scanned bookkeeping when pending queue scans change. */
internal class ScanResultsCollector(
    private val viewModel: PatrolCheckpointViewModel
) : FlowCollector<List<PendingPatrolScanEntity>> {
    override suspend fun emit(scans: List<PendingPatrolScanEntity>) {
        // Scanned IDs are merged with earlier ones and never shrink, while synced IDs are rebuilt
        // from submitted rows alone, so a scan that leaves the list stays scanned but counts as
        // unsynced.
        viewModel._uiState.update {
            it.copy(
                scannedCheckPointIds =
                    it.scannedCheckPointIds + scans.map(PendingPatrolScanEntity::patrolCheckPointId),
                syncedCheckPointIds =
                    scans.filter(PendingPatrolScanEntity::submitted)
                        .map(PendingPatrolScanEntity::patrolCheckPointId)
                        .toSet()
            )
        }
    }
}

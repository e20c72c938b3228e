/*
 * Immutable patrol screen state: the patrol, scanned and synced checkpoint IDs, a pending scan
 * draft, and submit, close, NFC and learn-mode flags. Ordering and progress getters recompute from
 * these values on every access.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import uk.co.dorvevan.cis.cis.next.data.model.PatrolCheckPointModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel

data class PatrolCheckpointUiState(
    val patrol: PatrolModel,
    val scannedCheckPointIds: Set<Int> = emptySet(),
    val syncedCheckPointIds: Set<Int> = emptySet(),
    val pendingScan: PendingScanDraft? = null,
    val isSubmittingCheckPointId: Int? = null,
    val isClosing: Boolean = false,
    val isClosed: Boolean = false,
    val errorMessage: String? = null,
    val nfcUnsupported: Boolean = false,
    val nfcDisabled: Boolean = false,
    val pendingLearnModeTagId: String? = null,
    val pendingLearnModeExistingName: String? = null,
    val isAddingLearnModeTag: Boolean = false
) {
    val orderedCheckPoints: List<PatrolCheckPointModel>
        get() = patrol.checkPoints.sortedBy { it.sequence }

    /**
     * sortedWith is stable and false sorts before true, so sequence order holds within each group;
     * sequences 1, 2, 3 with 1 scanned display as 2, 3, 1.
     */
    val displayCheckPoints: List<PatrolCheckPointModel>
        get() = orderedCheckPoints.sortedWith(
            // Already-scanned points fall to the bottom of the list. The point held
            // in pendingScan is exempt and keeps its position.
            compareBy<PatrolCheckPointModel> { point ->
                point.patrolCheckPointId in scannedCheckPointIds &&
                    pendingScan?.checkPoint?.patrolCheckPointId != point.patrolCheckPointId
            }
        )

    val scannedCount: Int
        get() = scannedCheckPointIds.size

    val totalCount: Int
        get() = patrol.checkPoints.size

    /**
     * An empty patrol is never complete, since otherwise 0 >= 0 would pass.
     */
    val isComplete: Boolean
        get() = totalCount > 0 && scannedCount >= totalCount
}

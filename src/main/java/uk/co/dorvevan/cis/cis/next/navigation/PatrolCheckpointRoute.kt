/*
 * Shows the patrol checkpoint screen for the patrol and session held in shared state. If either
 * one is null, nothing is drawn for this destination. When the patrol completes, the pending
 * patrol and duty occurrence are cleared and navigation pops back to the patrol list route.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.patrol.PatrolCheckpointScreen

class PatrolCheckpointRoute(
    private val sessionManager: SessionManager,
    private val navController: NavHostController,
    private val pendingPatrol: MutableState<PatrolModel?>,
    private val pendingDutyOccurrence: MutableState<PendingDutyOccurrence?>,
    private val pendingPatrolSession: MutableState<PatrolSession?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Both values are read from state during composition, so this destination recomposes
        // whenever either holder changes.
        val session = pendingPatrolSession.value
        val patrol = pendingPatrol.value
        if (session != null && patrol != null) {
            val onBack: () -> Unit =
                remember(navController) {
                    {
                        navController.popBackStack()
                    }
                }
            val onComplete: () -> Unit =
                remember(
                    pendingPatrol,
                    pendingDutyOccurrence,
                    navController,
                ) {
                    {
                        // Both holders are set to null before popping back. The session holder is
                        // not cleared here.
                        pendingPatrol.value = null
                        pendingDutyOccurrence.value = null
                        // Setting inclusive to false keeps the patrol list entry itself and
                        // removes every entry above it.
                        navController.popBackStack(ROUTE_PATROL_LIST, inclusive = false)
                    }
                }
            PatrolCheckpointScreen(
                patrol = patrol,
                session = session,
                sessionManager = sessionManager,
                onBack = onBack,
                onComplete = onComplete,
                // Only pass the occurrence when it belongs to this patrol
                dutyOccurrenceId = pendingDutyOccurrence.value?.takeIf { it.patrolId == patrol.patrolId }?.occurrenceId,
            )
        }
    }
}

/*
 * Shows the patrol list for the officer and site session that an earlier screen stored in
 * pendingPatrolSessionState. The three MutableState holders are shared with other destinations and
 * hand values between screens. Opening a patrol writes the chosen patrol into pendingPatrolState
 * and drops any unrelated pending duty occurrence before navigating to ROUTE_PATROL_CHECKPOINT. So
 * anything on that route that reads these holders sees the chosen patrol.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.patrol.PatrolListScreen

internal class PatrolListDestination(
    private val sessionManager: SessionManager,
    private val navController: NavHostController,
    private val pendingPatrolSessionState: MutableState<PatrolSession?>,
    private val pendingPatrolState: MutableState<PatrolModel?>,
    private val pendingDutyOccurrenceState: MutableState<PendingDutyOccurrence?>,
) {

    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        // onSwitchOfficerOrSite clears the session before popping, so this screen composes nothing while it
        // leaves; it also shows nothing if reached without a stored session.
        val session = pendingPatrolSessionState.value ?: return
        PatrolListScreen(
            session = session,
            sessionManager = sessionManager,
            onBack = { navController.popBackStack() },
            onSwitchOfficerOrSite = {
                pendingPatrolSessionState.value = null
                navController.popBackStack(ROUTE_PATROL_OFFICER, inclusive = false)
            },
            onOpenPatrol = { patrol ->
                pendingPatrolState.value = patrol
                // A pending duty occurrence only carries over when it belongs to the chosen patrol.
                if (pendingDutyOccurrenceState.value
                        ?.patrolId != patrol.patrolId
                ) {
                    // For example, if the pending occurrence belongs to patrol 7, opening patrol 9
                    // clears it and opening patrol 7 keeps it.
                    pendingDutyOccurrenceState.value = null
                }
                navController.navigate(ROUTE_PATROL_CHECKPOINT)
            },
        )
    }
}

/*
 * Hosts the officer selection screen. A confirmed session is written to the shared
 * pendingPatrolSessionState before ROUTE_PATROL_LIST is pushed. That order matters because the
 * list destination reads this holder and composes nothing while it is null.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.patrol.PatrolOfficerScreen

internal class PatrolOfficerDestination(
    private val sessionManager: SessionManager,
    private val navController: NavHostController,
    private val pendingPatrolSessionState: MutableState<PatrolSession?>,
) {

    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        PatrolOfficerScreen(
            sessionManager = sessionManager,
            onBack = { navController.popBackStack() },
            onConfirmed = { session ->
                pendingPatrolSessionState.value = session
                navController.navigate(ROUTE_PATROL_LIST)
            },
        )
    }
}

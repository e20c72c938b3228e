/*
 * Ends the session and returns to login for each String the flow emits; the value itself is
 * ignored.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

internal class LogoutCollector(
    private val sessionManager: SessionManager,
    private val navController: NavHostController,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        sessionManager.clearSession()
        navController.navigate(ROUTE_LOGIN) {
            // Pops the whole graph, leaving login as the only entry; launchSingleTop stops a
            // second login copy stacking up.
            popUpTo(navController.graph.id) { inclusive = true }
            launchSingleTop = true
        }
    }
}

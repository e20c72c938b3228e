package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.home.HomeScreen

/**
 * Route content for the home destination.
 */
internal class HomeRouteContent(
    private val sessionManager: SessionManager,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Each callback is remembered and recreated when the nav controller instance changes.
        // This compares by identity. A new NavHostController instance rebuilds the callback, so
        // the callback never navigates through a controller that has been replaced.
        val onFormsMenu = remember(navController) { { navController.navigate(ROUTE_FORMS_MENU) } }
        val onPatrolOfficer = remember(navController) { { navController.navigate(ROUTE_PATROL_OFFICER) } }
        val onAssetMenu = remember(navController) { { navController.navigate(ROUTE_ASSET_MENU) } }
        val onPendingUploads = remember(navController) { { navController.navigate(ROUTE_PATROL_PENDING_UPLOADS) } }
        val onSupport = remember(navController) { { navController.navigate(ROUTE_SUPPORT) } }
        val onNotifications = remember(navController) { { navController.navigate(ROUTE_NOTIFICATIONS) } }
        val onErrorLog = remember(navController) { { navController.navigate(ROUTE_ERROR_LOG) } }
        val onAuditLog = remember(navController) { { navController.navigate(ROUTE_AUDIT_LOG) } }
        val onLogin = remember(navController) {
            {
                // Clears the whole back stack so the login screen becomes the only destination.
                navController.navigate(ROUTE_LOGIN) {
                    // An inclusive pop up to the graph id removes every entry, including the start
                    // destination. Back from login then has no home entry to return to.
                    popUpTo(navController.graph.id) { inclusive = true }
                    // This avoids stacking a second login entry when login is already on top.
                    launchSingleTop = true
                }
            }
        }

        HomeScreen(
            sessionManager,
            onFormsMenu,
            onPatrolOfficer,
            onAssetMenu,
            onPendingUploads,
            onSupport,
            onNotifications,
            onErrorLog,
            onAuditLog,
            onLogin
        )
    }
}

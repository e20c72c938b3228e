/*
 * Hosts the login destination and moves to the main menu once LoginScreen reports success.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.login.LoginScreen

internal class LoginRouteContent(
    private val sessionManager: SessionManager,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered on navController so LoginScreen sees the same callback each recomposition.
        val onLoginSuccess = remember(navController) {
            {
                // popUpTo with inclusive removes the login entry itself, so Back from the main
                // menu cannot return to login.
                navController.navigate(ROUTE_MAIN_MENU) {
                    popUpTo(ROUTE_LOGIN) { inclusive = true }
                }
            }
        }
        LoginScreen(
            sessionManager = sessionManager,
            onLoginSuccess = onLoginSuccess,
        )
    }
}

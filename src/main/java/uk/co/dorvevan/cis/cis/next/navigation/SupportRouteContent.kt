/*
 * Shows the support screen, passing it the session manager and a close callback that pops this
 * destination.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.support.SupportScreen

internal class SupportRouteContent(
    private val sessionManager: SessionManager,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on navController so SupportScreen gets one stable lambda; the trailing Unit
        // discards the Boolean from popBackStack.
        val onClose = remember(navController) {
            {
                navController.popBackStack()
                Unit
            }
        }
        SupportScreen(
            sessionManager = sessionManager,
            onClose = onClose,
        )
    }
}

/*
 * Shows notifications for the user currently in the session, with back simply popping this
 * destination.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.notifications.NotificationsScreen

internal class NotificationsRouteContent(
    private val sessionManager: SessionManager,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Read on each composition, so a user change shows up here; with no current user, or a
        // null id, userId becomes 0.
        val userId = sessionManager.currentUser.value?.id ?: 0
        // Remembered on navController; the trailing Unit drops popBackStack's Boolean result.
        val onClose = remember(navController) {
            {
                navController.popBackStack()
                Unit
            }
        }
        NotificationsScreen(
            userId = userId,
            onBack = onClose,
        )
    }
}

/*
 * Shows the pending patrol uploads screen, which takes no arguments or shared state; its back
 * action pops only the top entry.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.ui.patrol.PatrolPendingUploadsScreen

internal class PatrolPendingUploadsDestination(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        PatrolPendingUploadsScreen(
            onBack = { navController.popBackStack() },
        )
    }
}

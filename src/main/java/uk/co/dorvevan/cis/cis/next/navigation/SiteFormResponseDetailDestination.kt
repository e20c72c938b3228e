/*
 * Shows the detail of one site form response. It reads the integer "responseId" argument from the
 * back stack entry and pops a single entry on exit.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.ui.forms.siteforms.SiteFormResponseDetailRoute

internal class SiteFormResponseDetailDestination(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The value falls to 0 both when the entry has no arguments bundle and when the key is
        // absent, because Bundle.getInt returns 0 for a missing key.
        val responseId = backStackEntry.arguments?.getInt("responseId") ?: 0
        SiteFormResponseDetailRoute(
            responseId = responseId,
            onExit = { navController.popBackStack() },
        )
    }
}

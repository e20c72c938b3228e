/*
 * Shows the site forms list, with back popping one entry and a form tap navigating to
 * siteFormView/<id>. Unlike the company list, it passes no session manager to its screen.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.ui.forms.siteforms.SiteFormsListScreen

internal class SiteFormsListRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val onBack = remember(navController) {
            {
                navController.popBackStack()
                // Makes the callback return Unit, discarding whether popBackStack actually removed
                // an entry.
                Unit
            }
        }
        // Tapping form 3, for example, navigates to siteFormView/3.
        val onFormClick = remember(navController) {
            { formId: Int -> navController.navigate("siteFormView/$formId") }
        }
        SiteFormsListScreen(onBack, onFormClick)
    }
}

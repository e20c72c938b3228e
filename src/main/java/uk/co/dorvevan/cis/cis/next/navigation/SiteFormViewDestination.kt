/*
 * Shows one site form, chosen by the integer "formId" argument. Leaving it returns to
 * ROUTE_SITE_FORMS_LIST, and choosing a response opens its detail.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.ui.forms.siteforms.SiteFormViewRoute

internal class SiteFormViewDestination(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing bundle or key yields 0.
        val formId = backStackEntry.arguments?.getInt("formId") ?: 0
        SiteFormViewRoute(
            formId = formId,
            onExit = { navController.popBackStack(ROUTE_SITE_FORMS_LIST, false) },
            onViewResponse = { responseId ->
                navController.navigate("siteFormResponseDetail/$responseId")
            },
        )
    }
}

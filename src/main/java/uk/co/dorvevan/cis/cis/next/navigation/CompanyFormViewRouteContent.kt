/*
 * Shows one company form by id taken from the back-stack arguments, and gives it a back action
 * that returns to the company forms list rather than to whatever entry sits just below.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.forms.companyforms.CompanyFormViewRoute

internal class CompanyFormViewRouteContent(
    private val sessionManager: SessionManager,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle yields 0, and Bundle.getInt also returns 0 for an absent key,
        // so the screen receives form id 0 instead of failing.
        val formId = entry.arguments?.getInt("formId") ?: 0
        val onBack = remember(navController) {
            {
                // With inclusive false, every entry above the list route is popped and the list
                // itself stays on top.
                navController.popBackStack(ROUTE_COMPANY_FORMS_LIST, false)
                Unit
            }
        }
        CompanyFormViewRoute(formId, sessionManager, onBack)
    }
}

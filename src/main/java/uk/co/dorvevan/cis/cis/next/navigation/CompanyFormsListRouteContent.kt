/*
 * Shows the company forms list. Back pops one entry, and tapping a form pushes
 * companyFormView/<id>, the route whose formId argument CompanyFormViewRouteContent reads.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.forms.companyforms.CompanyFormsListScreen

internal class CompanyFormsListRouteContent(
    private val sessionManager: SessionManager,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack = remember(navController) {
            {
                navController.popBackStack()
                // Ends the lambda with Unit so its type is () -> Unit rather than popBackStack's
                // Boolean result.
                Unit
            }
        }
        // The route is built by string interpolation, so tapping form 7 navigates to
        // companyFormView/7.
        val onFormClick = remember(navController) {
            { formId: Int -> navController.navigate("companyFormView/$formId") }
        }
        CompanyFormsListScreen(sessionManager, onBack, onFormClick)
    }
}

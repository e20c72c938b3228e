/*
 * Opens the incident report form with the session manager and, when the form exits, pops back to
 * the forms menu rather than only to the previous screen.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.forms.incidentv2.IncidentReportRoute

class IncidentReportDestination(
	private val sessionManager: SessionManager,
	private val navController: NavHostController,
) {
	@Composable
	operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
		// With inclusive = false, entries above the forms menu are dropped but the menu entry
		// itself remains on the stack.
		IncidentReportRoute(
			sessionManager = sessionManager,
			onExit = { navController.popBackStack(ROUTE_FORMS_MENU, inclusive = false) },
		)
	}
}

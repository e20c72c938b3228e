/*
 * Shows the forms menu as a navigation-compose destination. Each menu choice becomes a navigate
 * call on the shared controller, and back pops only this entry.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.forms.FormsMenuScreen

class FormsMenuDestination(
	private val sessionManager: SessionManager,
	private val navController: NavHostController,
) {
	@Composable
	operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
		// The Duty Manager log route carries the version's enum name, which
		// DutyManagerLogDestination turns back into a version with valueOf, so renaming an enum
		// constant changes the route it reads.
		FormsMenuScreen(
			sessionManager = sessionManager,
			onBack = { navController.popBackStack() },
			onOpenDutyManagerLog = { version -> navController.navigate("dutyManagerLog/${version.name}") },
			onOpenCompanyForms = { navController.navigate(ROUTE_COMPANY_FORMS_LIST) },
			onOpenSiteForms = { navController.navigate(ROUTE_SITE_FORMS_LIST) },
			onOpenIncidentReport = { navController.navigate(ROUTE_INCIDENT_REPORT) },
		)
	}
}

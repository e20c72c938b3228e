/*
 * Opens the duty manager log form at the version named in the back stack entry's arguments, passes
 * the session manager through, and unwinds to the forms menu on exit.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerVersion
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.forms.dutymanager.DutyManagerLogRoute

class DutyManagerLogDestination(
	private val sessionManager: SessionManager,
	private val navController: NavHostController,
) {
	@Composable
	operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
		// Null when the entry has no arguments bundle or no "version" key.
		val versionArg = backStackEntry.arguments?.getString("version")
		// A missing or unknown version argument falls back to V1.
		val version    = runCatching { DutyManagerVersion.valueOf(versionArg ?: "V1") }.getOrDefault(DutyManagerVersion.V1)
		// On exit, every entry above ROUTE_FORMS_MENU is popped and the menu itself stays, so it
		// becomes the visible screen.
		DutyManagerLogRoute(
			version = version,
			sessionManager = sessionManager,
			onExit = { navController.popBackStack(ROUTE_FORMS_MENU, inclusive = false) },
		)
	}
}

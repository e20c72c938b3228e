/*
 * Shows the audit log screen as a navigation destination; its back action pops the top entry from
 * the held NavHostController, returning to the previous screen.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import uk.co.dorvevan.cis.cis.next.ui.profile.AuditLogScreen

class AuditLogDestination(
	private val navController: NavHostController,
) {
	@Composable
	operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
		AuditLogScreen(onBack = { navController.popBackStack() })
	}
}

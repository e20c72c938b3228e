/*
 * Shows the error log screen as a navigation destination; its back action pops the top entry from
 * the held NavHostController, returning to the previous screen.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import uk.co.dorvevan.cis.cis.next.ui.profile.ErrorLogScreen

class ErrorLogDestination(
	private val navController: NavHostController,
) {
	@Composable
	operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
		ErrorLogScreen(onBack = { navController.popBackStack() })
	}
}

/*
 * Connects the asset menu screen to navigation through three remembered callbacks. Back pops the
 * stack, scan opens the asset scan route, and list opens the asset list route.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.ui.assetmanager.AssetMenuScreen

class AssetMenuRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Each callback is remembered on the controller, so its identity stays stable while the
        // same controller is in use.
        val onBack: () -> Unit =
            remember(navController) {
                {
                    navController.popBackStack()
                }
            }
        val onScan: () -> Unit =
            remember(navController) {
                {
                    navController.navigate(ROUTE_ASSET_SCAN)
                }
            }
        val onList: () -> Unit =
            remember(navController) {
                {
                    navController.navigate(ROUTE_ASSET_LIST)
                }
            }
        AssetMenuScreen(
            onBack = onBack,
            onScan = onScan,
            onList = onList,
        )
    }
}

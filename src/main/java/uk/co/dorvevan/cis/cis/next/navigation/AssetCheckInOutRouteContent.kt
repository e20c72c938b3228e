/*
 * Renders the asset check-in/out destination from an asset held in shared mutable state, not from
 * the back stack entry. Each composition reads pendingAssetForCheckInOut, so the caller must fill
 * it before navigating here. The screen gets two exits: onClose only pops and leaves the pending
 * asset set, while onDismissToAssetRegister clears it and then pops.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.model.AssetMobileDto
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.assetmanager.AssetCheckInOutScreen

internal class AssetCheckInOutRouteContent(
    private val sessionManager: SessionManager,
    private val navController: NavHostController,
    private val pendingAssetForCheckInOut: MutableState<AssetMobileDto?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val asset = pendingAssetForCheckInOut.value
        // With no pending asset this destination draws nothing and offers no way out, so a null
        // here leaves an empty screen until something else navigates.
        if (asset != null) {
            // Keyed on navController so recompositions reuse one lambda; the trailing Unit makes
            // it return Unit instead of popBackStack's Boolean.
            val onClose = remember(navController) {
                {
                    navController.popBackStack()
                    Unit
                }
            }
            // Keyed on both the state holder and navController, so a new holder or controller
            // gives a lambda that clears the right slot.
            val dismiss = remember(pendingAssetForCheckInOut, navController) {
                { dismissAssetCheckInOut(navController, pendingAssetForCheckInOut) }
            }
            AssetCheckInOutScreen(
                asset = asset,
                sessionManager = sessionManager,
                onClose = onClose,
                onDismissToAssetRegister = dismiss,
            )
        }
    }

    // Clears the pending asset, then leaves the check-in/out screen.
    private fun dismissAssetCheckInOut(
        navController: NavHostController,
        pendingAssetForCheckInOut: MutableState<AssetMobileDto?>,
    ) {
        pendingAssetForCheckInOut.value = null
        navController.popBackStack()
    }
}

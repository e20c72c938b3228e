/*
 * Renders the asset form destination, seeding it from a shared mutable slot that callers may fill
 * before navigating. Backing out pops and keeps any seed in place, so returning later shows the
 * same values. Saving goes through dismissAssetForm, which clears the slot and then pops.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.model.AssetFormSeed
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.assetmanager.AssetFormScreen

internal class AssetFormRouteContent(
    private val sessionManager: SessionManager,
    private val navController: NavHostController,
    private val pendingAssetFormSeed: MutableState<AssetFormSeed?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A null slot gives a fresh AssetFormSeed(), so opening the form without setting a seed
        // still works; for example, after a save has set it to null the next visit gets the
        // default.
        val seed = pendingAssetFormSeed.value ?: AssetFormSeed()
        // The trailing Unit makes the lambda return Unit rather than popBackStack's Boolean;
        // remembering it on navController keeps one instance across recompositions.
        val onClose = remember(navController) {
            {
                navController.popBackStack()
                Unit
            }
        }
        // Recreated only when the state holder or controller changes, so onSaved always clears the
        // slot this instance was built with.
        val dismiss = remember(pendingAssetFormSeed, navController) {
            { dismissAssetForm(navController, pendingAssetFormSeed) }
        }
        AssetFormScreen(
            seed = seed,
            sessionManager = sessionManager,
            onBack = onClose,
            onSaved = dismiss,
        )
    }

    // Clears the pending seed so the form starts empty next time, then leaves the form.
    private fun dismissAssetForm(
        navController: NavHostController,
        pendingAssetFormSeed: MutableState<AssetFormSeed?>,
    ) {
        pendingAssetFormSeed.value = null
        navController.popBackStack()
    }
}

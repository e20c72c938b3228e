/*
 * Wires the asset list screen into navigation. Back pops the stack. Choosing an asset copies its
 * fields into the shared form seed and then opens the asset form route. The seed holder comes from
 * outside this class, so the form destination can read the chosen asset after navigating.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.model.AssetFormSeed
import uk.co.dorvevan.cis.cis.next.data.model.AssetListDto
import uk.co.dorvevan.cis.cis.next.ui.assetmanager.AssetListScreen

class AssetListRoute(
    private val navController: NavHostController,
    private val pendingAssetFormSeed: MutableState<AssetFormSeed?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The callback is remembered per controller, so the screen keeps getting the same lambda
        // across recompositions.
        val onBack: () -> Unit =
            remember(navController) {
                {
                    navController.popBackStack()
                }
            }
        // This callback is keyed on both the seed holder and the controller. A new lambda is built
        // only when either one is replaced.
        val onSelect: (AssetListDto) -> Unit =
            remember(
                pendingAssetFormSeed,
                navController,
            ) {
                { asset ->
                    pendingAssetFormSeed.value =
                        AssetFormSeed(
                            id = asset.id,
                            name = asset.name.orEmpty(),
                            assetTypeId = asset.assetTypeId,
                            assetSupplierId = asset.assetSupplierId,
                            siteId = asset.siteId,
                            serialNumber = asset.serialNumber,
                            nfcTag = asset.nfcTag,
                            qrCode = asset.qrCode,
                            make = asset.make,
                            model = asset.model,
                            description = asset.description,
                            status = asset.status,
                            blockedCheckOut = asset.blockedCheckOut ?: false,
                        )
                    // The seed is written before navigate is called, so it is already set when the
                    // form route opens. A null name becomes an empty string, and a null
                    // blockedCheckOut becomes false.
                    navController.navigate(ROUTE_ASSET_FORM)
                }
            }
        AssetListScreen(
            onBack = onBack,
            onEditAsset = onSelect,
        )
    }
}

/*
 * Connects the asset scan screen to navigation and passes scan results on through two shared state
 * holders. A check-in/out result stores the asset and opens the check-in/out route. A create
 * result copies the asset into a form seed. An NFC or QR result starts a seed holding only those
 * two codes. In each case the holder is written before navigate is called, so the next destination
 * can read it.
 */
package uk.co.dorvevan.cis.cis.next.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import uk.co.dorvevan.cis.cis.next.data.model.AssetFormSeed
import uk.co.dorvevan.cis.cis.next.data.model.AssetMobileDto
import uk.co.dorvevan.cis.cis.next.ui.assetmanager.AssetScanScreen

class AssetScanRoute(
    private val navController: NavHostController,
    private val pendingAssetForCheckInOut: MutableState<AssetMobileDto?>,
    private val pendingAssetFormSeed: MutableState<AssetFormSeed?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onBack: () -> Unit =
            remember(navController) {
                {
                    navController.popBackStack()
                }
            }
        // Keyed on the holder and the controller. The scanned asset object is stored as it is, not
        // copied into a seed.
        val onCheckInOut: (AssetMobileDto) -> Unit =
            remember(
                pendingAssetForCheckInOut,
                navController,
            ) {
                { asset ->
                    pendingAssetForCheckInOut.value = asset
                    navController.navigate(ROUTE_ASSET_CHECKINOUT)
                }
            }
        // Copies each field of the scanned asset into a new seed. A null name is replaced by an
        // empty string, but blockedCheckOut is passed through with no fallback, unlike in the list
        // route.
        val onCreate: (AssetMobileDto) -> Unit =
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
                            blockedCheckOut = asset.blockedCheckOut,
                        )
                    navController.navigate(ROUTE_ASSET_FORM)
                }
            }
        // Builds a seed from only the two scanned codes and leaves every other seed field to its
        // defaults. Any seed already stored in the holder is replaced.
        val onNfcOrQr: (String, String) -> Unit =
            remember(
                pendingAssetFormSeed,
                navController,
            ) {
                { nfcTag, qrCode ->
                    pendingAssetFormSeed.value =
                        AssetFormSeed(
                            nfcTag = nfcTag,
                            qrCode = qrCode,
                        )
                    navController.navigate(ROUTE_ASSET_FORM)
                }
            }
        AssetScanScreen(
            onBack = onBack,
            onCheckInOut = onCheckInOut,
            onCreate = onCreate,
            onNfcOrQr = onNfcOrQr,
        )
    }
}

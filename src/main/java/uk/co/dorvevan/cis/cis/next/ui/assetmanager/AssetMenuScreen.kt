/*
 * The asset manager's entry menu: a header with back and a help guide, then two tiles. Each tile
 * only calls the callback it was given, so where scanning or listing leads is decided entirely by
 * the caller.
 */
package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.forms.FormTile
import uk.co.dorvevan.cis.cis.next.ui.forms.FormTileCard
import uk.co.dorvevan.cis.cis.next.ui.guides.content.HomeGuides
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary

/** The asset manager's start: scan for one asset, or browse them all. Tiles as the Forms menu draws them. */
@Composable
fun AssetMenuScreen(
    onBack: () -> Unit,
    onScan: () -> Unit,
    onList: () -> Unit,
) {
    // The same navy-to-deep-blue gradient as the other asset screens, filling the whole screen
    // behind the header and tiles.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            AppScreenHeader(title = "Asset Manager", onBack = onBack, guide = HomeGuides.ASSET_MENU)
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // FormTile takes a title, subtitle, icon, a flag passed as true for both tiles, a
                // guide anchor id and the click action. Whatever that flag controls is decided
                // inside FormTile, not here.
                FormTileCard(FormTile("Scan Asset", "Find an asset by NFC tag, QR code or its code", Icons.Filled.Nfc, true, "assets.scan", onScan))
                FormTileCard(FormTile("All Assets", "Browse and edit every asset", Icons.AutoMirrored.Filled.List, true, "assets.all", onList))
            }
        }
    }
}

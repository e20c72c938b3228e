/*
 * Shows a searchable list of assets on a navy gradient background and passes the tapped asset back
 * to the caller through onEditAsset. AssetListScreen gets AssetListViewModel, collects its
 * uiState, and sends search edits to updateQuery and refresh taps to loadAssets. The view model
 * holds the full and filtered lists, the query, the loading flag and any error. Each filtered item
 * is drawn by AssetRow, which shows name, type, supplier, serial, site and a check-out block, and
 * uses StatusChip for the status badge. Guide anchors tag the refresh button, the search field and
 * the first row.
 */
package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.dorvevan.cis.cis.next.data.model.AssetListDto
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.guides.content.AssetGuides
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.errorRed
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

@Composable
fun AssetListScreen(
    onBack: () -> Unit,
    onEditAsset: (AssetListDto) -> Unit,
) {
    // viewModel() keeps one instance per ViewModelStoreOwner across recompositions, so the factory
    // only runs when that instance is first created.
    val viewModel: AssetListViewModel = viewModel(factory = AssetListViewModel.Factory())
    // The by delegate reads the latest emitted state, so every new uiState recomposes this screen.
    val uiState by viewModel.uiState.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
        contentAlignment = Alignment.TopStart,
    ) {
        // The header subtitle shows filtered and total counts, so a query that narrows 10 assets
        // to 3 reads "3 of 10". The body's LazyColumn takes weight(1f) in this Column, so it fills
        // the space left below the header and search field and scrolls inside it.
        Column(modifier = Modifier.fillMaxSize()) {
            // ── Header ──
            AppScreenHeader(
                title = "All Assets",
                onBack = onBack,
                subtitle = "${uiState.filteredAssets.size} of ${uiState.assets.size}",
                guide = AssetGuides.LIST,
                actions = {
                    IconButton(
                        onClick = { viewModel.loadAssets() },
                        modifier = Modifier.guideAnchor("assetlist.refresh"),
                        enabled = !uiState.isLoading,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Refresh,
                            contentDescription = "Refresh",
                            tint = textOnNavy,
                        )
                    }
                },
            )

            // ── Search ──
            OutlinedTextField(
                value = uiState.query,
                onValueChange = viewModel::updateQuery,
                placeholder = { Text("Search assets, supplier, serial…", color = textOnNavyMuted) },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null, tint = textOnNavyMuted) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textOnNavy,
                    unfocusedTextColor = textOnNavy,
                    focusedBorderColor = WarmSand,
                    unfocusedBorderColor = textOnNavyMuted.copy(alpha = 0.4f),
                    focusedLeadingIconColor = WarmSand,
                    unfocusedLeadingIconColor = textOnNavyMuted,
                    focusedPlaceholderColor = textOnNavyMuted,
                    unfocusedPlaceholderColor = textOnNavyMuted,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
                    .guideAnchor("assetlist.search"),
            )

            // ── Body ──
            when {
                // The when branches are checked in order, so loading hides both the error and the
                // list, and an error hides the list even when assets are loaded. The refresh
                // button is disabled while isLoading is true, so a reload cannot be started while
                // the spinner shows.
                uiState.isLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = WarmSand)
                }

                // The elvis operator keeps the Text argument non-null because errorMessage is read
                // again here rather than smart-cast; the branch condition has already checked that
                // it is not null.
                uiState.errorMessage != null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text(uiState.errorMessage ?: "", color = errorRed, fontSize = 14.sp)
                }

                // The message depends on whether there is no data at all or the query excluded
                // everything. For example, 5 assets with 0 matches shows "No assets match your
                // search."
                uiState.filteredAssets.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text(
                        text = if (uiState.assets.isEmpty()) "No assets found." else "No assets match your search.",
                        color = textOnNavyMuted,
                        fontSize = 14.sp,
                    )
                }

                else -> LazyColumn(
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxWidth().weight(1f),
                ) {
                    // Keying by id ties each row's state to its asset when the filter changes. Ids
                    // must be unique within the list, because LazyColumn rejects duplicate keys.
                    itemsIndexed(
                        uiState.filteredAssets,
                        key = { _, it -> it.id },
                    ) { index, asset ->
                        AssetRow(
                            asset = asset,
                            onClick = { onEditAsset(asset) },
                            modifier = if (index == 0) {
                                // The anchor goes on index 0 of the filtered list, so after a
                                // search it moves to whichever asset now comes first.
                                Modifier.guideAnchor("assetlist.first-asset")
                            } else {
                                Modifier
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * The caller's modifier comes before fillMaxWidth and clickable, so an anchor passed in wraps the
 * whole clickable card.
 */
@Composable
internal fun AssetRow(
    asset: AssetListDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            // Top row: asset name + status chip
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // A null or blank name falls back to "Unnamed asset". weight(1f) gives the name
                // all the width the chip does not need, which keeps the chip at the right edge.
                Text(
                    text = asset.name?.takeIf { it.isNotBlank() } ?: "Unnamed asset",
                    color = OnCardPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                StatusChip(asset.status)
            }

            // Type · Supplier · Serial
            val second = listOfNotNull(
                asset.type,
                asset.supplierName,
                asset.serialNumber,
            ).joinToString(" · ")

            // listOfNotNull drops only null parts, so type "Laptop", supplier null and serial
            // "SN1" give "Laptop · SN1". When all three are null the string is empty and this line
            // is skipped.
            if (second.isNotBlank()) {
                Text(
                    text = second,
                    color = OnCardMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            // Site + flags
            asset.siteName?.let {
                // The site line appears only when siteName is non-null. An empty string still adds
                // an empty Text with its top padding.
                Text(
                    text = it,
                    color = OnCardMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }

            // blockedCheckOut is a nullable Boolean, and comparing it with true treats null the
            // same as false.
            if (asset.blockedCheckOut == true) {
                Text(
                    text = "Blocked from check-out",
                    color = errorRed,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

@Composable
private fun StatusChip(status: String?) {
    // Only the codes "O" and "I" get a readable label and an accent colour. Any other code is
    // shown as it is (for example "X" shows "X"), and null shows "Unknown", both in the muted
    // colour.
    val (label, color) = when (status) {
        "O" -> "Checked Out" to errorRed
        "I" -> "Checked In" to WarmSand
        else -> (status ?: "Unknown") to OnCardMuted
    }
    // The badge background uses the label colour at 12% alpha, so the tint always matches the text
    // colour chosen above.
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(
            text = label,
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

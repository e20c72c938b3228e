/*
 * Holds the asset list screen's state and works out the visible assets from the search query.
 */
package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import uk.co.dorvevan.cis.cis.next.data.model.AssetListDto

data class AssetListUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val assets: List<AssetListDto> = emptyList(),
    val query: String = ""
) {
    /**
     * A blank or whitespace-only query shows every asset. Otherwise an asset is kept if any of its
     * six non-null fields contains the query, ignoring case; for example, "ab" matches serial
     * "XAB1".
     */
    val filteredAssets: List<AssetListDto> get() = if (query.isBlank()) assets else assets.filter { asset ->
        listOfNotNull(asset.name, asset.serialNumber, asset.type, asset.supplierName, asset.nfcTag, asset.qrCode)
            .any { it.contains(query, ignoreCase = true) }
    }
}

/*
 * Immutable state for the asset scan screen: a found asset, the NFC tag or QR code values that
 * matched nothing, and the type and supplier lists used to turn ids into names.
 */
package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import uk.co.dorvevan.cis.cis.next.data.model.AssetMobileDto
import uk.co.dorvevan.cis.cis.next.data.model.AssetSupplierDto
import uk.co.dorvevan.cis.cis.next.data.model.AssetTypeDto

data class AssetScanUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val foundAsset: AssetMobileDto? = null,
    val notFoundNfcTag: String? = null,
    val notFoundQrCode: String? = null,
    val types: List<AssetTypeDto> = emptyList(),
    val suppliers: List<AssetSupplierDto> = emptyList()
) {
    /**
     * Returns null when the id is null or no entry matches; if ids repeat, the first match wins.
     */
    fun typeName(id: Int?): String? = id?.let { t -> types.find { it.id == t }?.type }
    fun supplierName(id: Int?): String? = id?.let { s -> suppliers.find { it.id == s }?.supplierName }
}

/*
 * Carries the values of one asset to be inserted or updated, from name and type through
 * identifiers and status.
 */
package uk.co.dorvevan.cis.cis.next.data.model

/**
 * Name, AssetTypeId, AssetSupplierId and CreatedBy have no default, so callers must pass them.
 */
data class UpsertAssetRequest(
    val Id:           Int     = 0,
    val Name:         String,
    val AssetTypeId:  Int,
    val AssetSupplierId: Int,
    val SiteId:       Int?    = null,
    val QRCode:       String? = null,
    val NFCTag:       String? = null,
    val IdentifierType: String? = null,
    val NfcId:        String? = null,
    val BarcodeId:    String? = null,
    val SerialNumber: String? = null,
    val Make:         String? = null,
    val Model:        String? = null,
    val Description:  String? = null,
    val BlockedCheckOut: Boolean = false,
    val Status:       String? = null,
    val CreatedBy:    Int,
)

/*
 * Lookup keys for finding an asset; each is optional and defaults to null.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class AssetFindRequest(
    val AssetId: Int? = null,
    val NFC: String? = null,
    val QR: String? = null
)

/*
 * Starting values for an asset form; id, name and blockedCheckOut are non-nullable, and every
 * other field is nullable and defaults to null.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class AssetFormSeed(
    val id: Int = 0,
    val name: String = "",
    val assetTypeId: Int? = null,
    val assetSupplierId: Int? = null,
    val siteId: Int? = null,
    val serialNumber: String? = null,
    val nfcTag: String? = null,
    val qrCode: String? = null,
    val make: String? = null,
    val model: String? = null,
    val description: String? = null,
    val status: String? = null,
    val blockedCheckOut: Boolean = false
)

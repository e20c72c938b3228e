/*
 * Holds one asset's fields decoded from JSON. Gson maps the keys "nFCTag" and "qRCode" onto nfcTag
 * and qrCode.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id and blockedCheckOut are non-null. Every other field defaults to null when it is not
 * given.
 */
data class AssetMobileDto(
    val id: Int = 0,
    val name: String? = null,
    @SerializedName("nFCTag") val nfcTag: String? = null,
    @SerializedName("qRCode") val qrCode: String? = null,
    val assetSupplierId: Int? = null,
    val assetTypeId: Int? = null,
    val blockedCheckOut: Boolean = false,
    val description: String? = null,
    val dueDate: String? = null,
    val make: String? = null,
    val model: String? = null,
    val serialNumber: String? = null,
    val siteId: Int? = null,
    val branchId: Int? = null,
    val status: String? = null,
    val siteName: String? = null
)

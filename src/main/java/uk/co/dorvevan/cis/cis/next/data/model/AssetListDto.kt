/*
 * Holds one asset's fields as an immutable record, with supplier, status, due-date, branch and
 * site details alongside an optional nested check-in/out block.
 */
package uk.co.dorvevan.cis.cis.next.data.model

/**
 * Every property has a default, so an instance can be built with no arguments. Unset values read
 * as null, except id, which reads as 0, and isOverdueDate, which reads as false.
 */
data class AssetListDto(
    val id: Int = 0,
    val name: String? = null,
    val assetTypeId: Int? = null,
    val assetSupplierId: Int? = null,
    val description: String? = null,
    val serialNumber: String? = null,
    val make: String? = null,
    val model: String? = null,
    val nfcTag: String? = null,
    val qrCode: String? = null,
    val type: String? = null,
    val supplierName: String? = null,
    val status: String? = null,
    val statusText: String? = null,
    val blockedCheckOut: Boolean? = null,
    val dueDate: String? = null,
    val isOverdueDate: Boolean = false,
    val dueDateText: String? = null,
    val lastUpdatedText: String? = null,
    val branchId: Int? = null,
    val siteId: Int? = null,
    val branchName: String? = null,
    val siteName: String? = null,
    val checkInOut: AssetCheckInOutInfo? = null
)

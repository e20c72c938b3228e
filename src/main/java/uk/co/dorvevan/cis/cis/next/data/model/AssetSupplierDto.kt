/*
 * Pairs a supplier id with its non-null name, both given defaults.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class AssetSupplierDto(
    val id: Int = 0,
    val supplierName: String = ""
)

/*
 * Pairs an asset type id with its type label, which may be null.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class AssetTypeDto(
    val id: Int = 0,
    val type: String? = null
)

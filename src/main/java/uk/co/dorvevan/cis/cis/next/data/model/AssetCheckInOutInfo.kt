/*
 * Holds one asset check-in or check-out record; every field has a default, so it can be built with
 * no arguments.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class AssetCheckInOutInfo(
    val id: Int = 0,
    val assetId: Int = 0,
    val date: String? = null,
    val dateText: String? = null,
    val email: String? = null,
    val mobile: String? = null,
    val name: String? = null,
    val company: String? = null,
    val officerId: Int? = null
)

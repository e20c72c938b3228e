/*
 * Carries an asset check-in or check-out request; AssetId, Status and CreatedBy have no defaults,
 * so every caller must supply them.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class AssetCheckInOutRequest(
    val AssetId: Int,
    val Status: String,
    val Time: String? = null,
    val DueDate: String? = null,
    val OfficerId: Int? = null,
    val Name: String? = null,
    val Email: String? = null,
    val Company: String? = null,
    val Notes: String? = null,
    val Mobile: String? = null,
    val CreatedBy: Int
)

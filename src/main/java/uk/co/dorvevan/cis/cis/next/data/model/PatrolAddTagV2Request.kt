package uk.co.dorvevan.cis.cis.next.data.model

/**
 * Uses OfficerSession instead of UserID.
 */
data class PatrolAddTagV2Request(
    val OfficerSession: String,
    val TagId: String,
    val Name: String,
    val PatrolId: Int
)

package uk.co.dorvevan.cis.cis.next.data.patrol.db

/**
 * Denormalised patrol scan plus its pending photo count, one row per
 * [PendingPatrolScanEntity].
 */
data class PendingUploadRow(
    val id: Long,
    val patrolId: Int,
    val patrolName: String,
    val tagName: String?,
    val notes: String?,
    val scanTime: String,
    val submitted: Boolean,
    val createdAt: Long,
    val pendingPhotoCount: Int,
    val deadLettered: Boolean = false,
    val lastError: String? = null,
)

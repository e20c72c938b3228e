package uk.co.dorvevan.cis.cis.next.data.patrol.db

/**
 * One not-yet-uploaded record of the offline queue, as PatrolDao.observeUploadRows selects it:
 * its [kind] (scan, close, location or photo), captured time (null for a photo), failure
 * bookkeeping and, for a close, its notes.
 */
data class PendingUploadRow(
    val kind: String,
    val capturedAt: String?,
    val attemptCount: Int,
    val lastError: String?,
    val deadLettered: Boolean,
    val notes: String?,
)

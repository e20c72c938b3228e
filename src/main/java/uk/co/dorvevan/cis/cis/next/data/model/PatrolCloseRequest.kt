/*
 * Holds a patrol close request that names the user by ID and PIN; the device, occurrence and notes
 * default to null.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class PatrolCloseRequest (
    val UserID: Int,
    val PatrolId: Int,
    val Time: String,
    val DeviceID: String? = null,
    val PIN: String,
    val PatrolDutyOccurrenceId: Long? = null,
    val Notes: String? = null
)

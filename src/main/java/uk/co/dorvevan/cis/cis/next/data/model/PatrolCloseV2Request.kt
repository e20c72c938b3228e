/*
 * Works like PatrolCloseRequest but uses an officer session string in place of user ID and PIN,
 * and adds an optional run ID.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class PatrolCloseV2Request(
    val OfficerSession: String,
    val PatrolId: Int,
    val Time: String,
    val DeviceID: String? = null,
    val PatrolDutyOccurrenceId: Long? = null,
    val Notes: String? = null,
    val RunId: String? = null
)

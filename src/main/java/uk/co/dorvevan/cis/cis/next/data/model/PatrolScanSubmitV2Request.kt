/*
 * Holds one patrol checkpoint scan for submission. Session, patrol, checkpoint and scan time must
 * be given, coordinates default to 0.0, and most other fields default to null.
 */
package uk.co.dorvevan.cis.cis.next.data.model

/**
 * PhotoNames and Tasks default to null rather than to empty lists.
 */
data class PatrolScanSubmitV2Request(
    val OfficerSession: String,
    val AppDbID: Long = 0,
    val PatrolId: Int,
    val StartedOn: String? = null,
    val ScanTime: String,
    val CompletedOn: String? = null,
    val PatrolCheckPointId: Int,
    val Notes: String? = null,
    val Lat: Double = 0.0,
    val Lng: Double = 0.0,
    val DeviceID: String? = null,
    val TagId: String? = null,
    val TagName: String? = null,
    val PhotoNames: List<String>? = null,
    val Tasks: List<PatrolScanSubmitTaskDto>? = null,
    val AppVersion: String? = null,
    val PatrolDutyOccurrenceId: Long? = null,
    val RunId: String? = null
)

package uk.co.dorvevan.cis.cis.next.data.model

/**
 * Request body for submitting a patrol checkpoint scan.
 */
data class PatrolScanSubmitRequest(
    val AppDbID: Long = 0,
    val UserID: Int,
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
    val PatrolDutyOccurrenceId: Long? = null
)

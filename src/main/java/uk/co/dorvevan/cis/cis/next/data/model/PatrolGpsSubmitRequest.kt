/*
 * One patrol GPS fix, keyed by integer UserID; DeviceID may be omitted.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class PatrolGpsSubmitRequest(
    val UserID: Int,
    val PatrolId: Int,
    val Time: String,
    val Lat: Double,
    val Lng: Double,
    val DeviceID: String? = null
)

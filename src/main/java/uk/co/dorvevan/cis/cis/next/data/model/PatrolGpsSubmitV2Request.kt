/*
 * Like PatrolGpsSubmitRequest, but an OfficerSession string replaces the integer UserID.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class PatrolGpsSubmitV2Request(
    val OfficerSession: String,
    val PatrolId: Int,
    val Time: String,
    val Lat: Double,
    val Lng: Double,
    val DeviceID: String? = null
)

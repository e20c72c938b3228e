/*
 * A request pairing an officer id with a Pin; DeviceId is optional and defaults to null.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class OfficerVerifyRequest(
    val OfficerId: Int,
    val Pin: String,
    val DeviceId: String? = null
)

/*
 * Pairs UserID and DeviceID with FcmToken; Platform defaults to "Android".
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class RegisterPatrolDutyDeviceTokenRequest(
    val UserID: Int,
    val DeviceID: String,
    val FcmToken: String,
    val Platform: String = "Android"
)

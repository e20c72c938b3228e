package uk.co.dorvevan.cis.cis.next.data.model

/**
 * Same as [RegisterPatrolDutyDeviceTokenRequest] but without UserID in the body.
 */
data class RegisterPatrolDutyDeviceTokenV2Request(
    val DeviceID: String,
    val FcmToken: String,
    val Platform: String = "Android"
)

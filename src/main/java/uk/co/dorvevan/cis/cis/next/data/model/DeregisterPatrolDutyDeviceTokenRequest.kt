/*
 * Request body naming the user and device whose token is to be deregistered.
 */
package uk.co.dorvevan.cis.cis.next.data.model

/**
 * Without SerializedName, field-name serialization emits UserID and DeviceID exactly as
 * capitalised.
 */
data class DeregisterPatrolDutyDeviceTokenRequest(
    val UserID: Int,
    val DeviceID: String,
)

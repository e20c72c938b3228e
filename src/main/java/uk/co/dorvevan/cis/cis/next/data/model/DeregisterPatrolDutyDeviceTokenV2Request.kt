/*
 * Second request form carrying only the device identifier.
 */
package uk.co.dorvevan.cis.cis.next.data.model

/**
 * Unlike the first request form, this body carries no UserID field.
 */
data class DeregisterPatrolDutyDeviceTokenV2Request(
    val DeviceID: String,
)

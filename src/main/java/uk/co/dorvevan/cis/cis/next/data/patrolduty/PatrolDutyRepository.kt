/*
 * Wraps the shared ApiService for patrol-duty calls: upcoming duties, one occurrence for the
 * officer, notification history, and device-token registration. Each method forwards its arguments
 * to a single API call; only getForOfficer inspects the response, and nothing here catches
 * exceptions, so network errors reach the caller.
 */
package uk.co.dorvevan.cis.cis.next.data.patrolduty

import uk.co.dorvevan.cis.cis.next.data.model.DeregisterPatrolDutyDeviceTokenV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolDutyNotificationHistoryDto
import uk.co.dorvevan.cis.cis.next.data.model.PatrolDutyOccurrenceDto
import uk.co.dorvevan.cis.cis.next.data.model.RegisterPatrolDutyDeviceTokenV2Request
import uk.co.dorvevan.cis.cis.next.data.model.UpcomingPatrolDutyDto
import uk.co.dorvevan.cis.cis.next.data.network.ApiService
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule

class PatrolDutyRepository {
    private val api: ApiService = NetworkModule.apiService

    /**
     * take defaults to 3 and is passed unchanged to the API.
     */
    suspend fun getUpcoming(take: Int = 3): List<UpcomingPatrolDutyDto> =
        api.getUpcomingPatrolDuties(take)

    suspend fun getForOfficer(occurrenceId: Long): PatrolDutyOccurrenceDto? {
        val response = api.getPatrolDutyOccurrenceForOfficer(occurrenceId)
        // A non-success status gives null rather than an error; a successful response can still
        // yield a null body.
        return if (response.isSuccessful) response.body() else null
    }

    // ── Firebase Push Notifications ──────────────────────────────────

    suspend fun registerDeviceToken(
        deviceId: String,
        fcmToken: String,
    ) {
        // The call's result is discarded; PatrolDutyPushRegistrar wraps this in a try, so failures
        // there are only logged.
        api.registerPatrolDutyDeviceToken(
            RegisterPatrolDutyDeviceTokenV2Request(
                DeviceID = deviceId,
                FcmToken = fcmToken,
            ),
        )
    }

    suspend fun deregisterDeviceToken(deviceId: String) {
        api.deregisterPatrolDutyDeviceToken(
            DeregisterPatrolDutyDeviceTokenV2Request(
                DeviceID = deviceId,
            ),
        )
    }

    suspend fun getNotificationHistory(days: Int = 7): List<PatrolDutyNotificationHistoryDto> =
        api.getPatrolDutyNotificationHistory(days)
}

/*
 * Sends this install's Firebase Cloud Messaging token to the server after sign-in and withdraws it
 * on sign-out, through one shared PatrolDutyRepository. Registration runs only when Play Services
 * is available, initialises Firebase if needed, then fetches the token; every failure in either
 * call is logged and swallowed.
 */
package uk.co.dorvevan.cis.cis.next.data.patrolduty

import android.content.Context
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import uk.co.dorvevan.cis.cis.next.data.device.InstallId

object PatrolDutyPushRegistrar {
    private const val TAG = "PatrolDutyPush"
    private val repository = PatrolDutyRepository()

    /**
     * A thrown check becomes -1, which never equals SUCCESS, so errors report push as unavailable.
     */
    fun isPushAvailable(context: Context): Boolean =
        runCatching { GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) }
            .getOrDefault(-1) == ConnectionResult.SUCCESS

    suspend fun registerAfterLogin(context: Context, userId: Int) {
        if (!isPushAvailable(context)) {
            Log.i(TAG, "Google Play Services unavailable — skipping FCM registration.")
            return
        }

        try {
            ensureInitialized(context)
            // Suspends until the token task finishes; a failed task throws here and is logged by
            // the catch below.
            val token = FirebaseMessaging.getInstance().token.await()
            repository.registerDeviceToken(
                deviceId = InstallId.value,
                fcmToken = token,
            )
        } catch (e: Exception) {
            Log.w(TAG, "FCM token registration failed (will retry on next login/token refresh).", e)
        }
    }

    suspend fun deregisterOnLogout(userId: Int) {
        try {
            repository.deregisterDeviceToken(InstallId.value)
        } catch (e: Exception) {
            Log.w(TAG, "FCM token deregistration failed (harmless — server-side token reassignment on next login covers this too).", e)
        }
    }

    private fun ensureInitialized(context: Context) {
        // Initialises only when no FirebaseApp exists yet, so FirebaseMessaging.getInstance() has
        // a default app to use.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context)
        }
    }
}

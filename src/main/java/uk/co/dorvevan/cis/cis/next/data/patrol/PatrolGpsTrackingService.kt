/*
 * A foreground service that records the device's GPS position during an active patrol and queues
 * each fix for upload. The companion start() passes the patrol id, user id and officer session as
 * intent extras. onStartCommand copies them into fields, promotes the service to the foreground,
 * then registers a location listener. Each fix becomes a pending row in the local patrol database,
 * written on an IO coroutine, after which PatrolSyncManager is kicked. stop() ends the service,
 * and onDestroy removes the listener.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.CisPatrolApplication
import uk.co.dorvevan.cis.cis.next.R
import uk.co.dorvevan.cis.cis.next.data.device.InstallId
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PendingPatrolGpsEntity

class PatrolGpsTrackingService : Service() {

    /**
     * Overwritten on every onStartCommand, and a missing extra leaves 0 here or null for the
     * session.
     */
    private var patrolId: Int = 0
    private var userId: Int = 0
    private var officerSession: String? = null
    private var locationManager: LocationManager? = null
    /**
     * SupervisorJob keeps one failed insert from cancelling later ones, and Dispatchers.IO keeps
     * database writes off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Locale.US keeps month abbreviations in English whatever the device language is.
     */
    private val timeFormat = SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Safe cast, so a missing service leaves this null and every later call on it does
        // nothing.
        locationManager = getSystemService(LOCATION_SERVICE) as? LocationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        patrolId = intent?.getIntExtra(EXTRA_PATROL_ID, 0) ?: 0
        userId = intent?.getIntExtra(EXTRA_USER_ID, 0) ?: 0
        officerSession = intent?.getStringExtra(EXTRA_OFFICER_SESSION)
        // Called before the permission check, because a service started with
        // startForegroundService must call startForeground promptly even if it then stops itself.
        startForegroundWithNotification()
        startTracking()
        // If the process is killed, the system does not recreate the service, and tracking stays
        // off until start() is called again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Must be the same listener instance that was registered, or updates keep arriving.
        locationManager?.removeUpdates(listener)
    }

    private fun startTracking() {
        // Either fine or coarse permission passes this check, though updates are requested only
        // from the GPS provider.
        val hasLocationPermission =
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED
        if (!hasLocationPermission) {
            stopSelf()
            return
        }
        try {
            // Updates come no more often than every 60 seconds, and only after the device has
            // moved at least 25 metres.
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                INTERVAL_MS,
                MIN_DISTANCE_METERS,
                listener,
            )
        } catch (_: SecurityException) {
            // Covers permission being revoked between the check and the request.
            stopSelf()
        }
    }

    private val listener = LocationListener { location ->
        onLocation(location)
    }

    private fun onLocation(location: Location) {
        // The timestamp is the device clock when the callback runs, not the fix time carried by
        // the location.
        val gpsTime = timeFormat.format(Date())
        val deviceId = InstallId.value
        val pending =
            PendingPatrolGpsEntity(
                patrolId = patrolId,
                userId = userId,
                time = gpsTime,
                lat = location.latitude,
                lng = location.longitude,
                deviceId = deviceId,
                officerSession = officerSession,
            )
        scope.launch {
            // Assumes the application object is CisPatrolApplication, and the cast throws
            // otherwise.
            val dao = (applicationContext as CisPatrolApplication).database.patrolDao()
            dao.insertGps(pending)
            // Kicked only after the insert finishes, so a sync pass can see the new row.
            PatrolSyncManager.kick()
        }
    }

    private fun startForegroundWithNotification() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O, and low importance posts the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    CHANNEL_ID,
                    "Patrol tracking",
                    NotificationManager.IMPORTANCE_LOW,
                )
            manager.createNotificationChannel(channel)
        }

        val notification =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Patrol in progress")
                .setContentText("Recording your location while this patrol is active.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build()

        // From Android 14 the location foreground-service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "patrol_gps_tracking"
        private const val NOTIFICATION_ID = 4201
        private const val INTERVAL_MS = 60_000L
        private const val MIN_DISTANCE_METERS = 25f

        private const val EXTRA_PATROL_ID = "patrolId"
        private const val EXTRA_USER_ID = "userId"
        private const val EXTRA_OFFICER_SESSION = "officerSession"

        fun start(
            context: Context,
            patrolId: Int,
            userId: Int,
            officerSession: String,
        ) {
            val intent =
                Intent(context, PatrolGpsTrackingService::class.java)
                    .putExtra(EXTRA_PATROL_ID, patrolId)
                    .putExtra(EXTRA_USER_ID, userId)
                    .putExtra(EXTRA_OFFICER_SESSION, officerSession)
            // On Android O and later this obliges the service to call startForeground, which
            // onStartCommand does.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            // Stopping triggers onDestroy, which unregisters the location listener.
            context.stopService(Intent(context, PatrolGpsTrackingService::class.java))
        }
    }
}

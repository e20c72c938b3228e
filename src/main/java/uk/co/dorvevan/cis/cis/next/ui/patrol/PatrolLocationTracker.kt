/*
 * Tracks position by registering one listener with the GPS and network providers, keeping its
 * latest fix in a shared field, and comparing that fix with each provider's last-known location on
 * request. Call start before reading to get live fixes, and call stop to unregister the listener.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.app.ActivityCompat

/**
 * Location helper for the patrol feature. Picks the most recent fix from the
 * GPS and network last-known locations and the live listener updates.
 *
 * If location permission is missing or no fix is available, lat/lng fall
 * back to 0.0.
 */
class PatrolLocationTracker(private val context: Context) {

    private val locationManager: LocationManager? =
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    fun hasLocationPermission(): Boolean {
        val fine = ActivityCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val coarse = ActivityCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        return fine == PackageManager.PERMISSION_GRANTED ||
            coarse == PackageManager.PERMISSION_GRANTED
    }

    private var liveLocation: Location? = null
    /**
     * Both providers write here, so it holds whichever fix arrived last.
     */
    private val listener: LocationListener = LocationListener { loc -> liveLocation = loc }

    fun start() {
        if (!hasLocationPermission()) return
        val lm = locationManager ?: return
        // Updates are limited to 5000 ms and 10 m minimum; a provider that throws is skipped,
        // leaving the other registered.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            runCatching {
                @Suppress("MissingPermission")
                lm.requestLocationUpdates(provider, 5_000L, 10f, listener)
            }
        }
    }

    fun stop() {
        locationManager?.removeUpdates(listener)
    }

    fun getLastBestLocation(): Pair<Double, Double> {
        val lm = locationManager
        if (!hasLocationPermission() || lm == null) {
            // Without permission or a manager, a received live fix is still used; otherwise each
            // coordinate is 0.0.
            return (liveLocation?.latitude ?: 0.0) to (liveLocation?.longitude ?: 0.0)
        }
        val gps = runCatching { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
        val net = runCatching { lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
        // Newest timestamp wins, e.g. GPS at 1000 and live at 1500 picks the live fix; accuracy is
        // ignored.
        val lastBest = listOfNotNull(gps, net, liveLocation).maxByOrNull { it.time }
        return lastBest?.let { it.latitude to it.longitude } ?: (0.0 to 0.0)
    }
}

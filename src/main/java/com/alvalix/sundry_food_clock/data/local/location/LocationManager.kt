package com.alvalix.sundry_food_clock.data.local.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.os.Looper
import androidx.core.content.ContextCompat
import com.alvalix.sundry_food_clock.data.local.prefs.AppPreference

/**
 * Keeps the device's position in AppPreference, where ApiService reads it for every clock call.
 * Nothing is asked of the framework without the location permission.
 */
class LocationManager(private val context: Context) {

    private val appPreference = AppPreference(context)
    private val systemLocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    private val providers = listOf(
        android.location.LocationManager.GPS_PROVIDER,
        android.location.LocationManager.NETWORK_PROVIDER
    )
    /**
     * One listener serves every provider, so a single removeUpdates call ends the GPS and network
     * registrations together.
     */
    private val listener = LocationListener { saveLocation(it) }

    fun locationIsEnabled(): Boolean = providers.any { systemLocationManager.isProviderEnabled(it) }

    /**
     * Stores the last known position, if the device has one.
     */
    fun checkDeviceLocation() {
        if (!hasPermission()) return
        // The newest fix from GPS or network wins. With no fix from either, the stored position
        // stays as it was.
        providers.mapNotNull { systemLocationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { saveLocation(it) }
    }

    fun startLocationUpdates() {
        if (!hasPermission()) return
        // Only providers enabled at this moment are registered. A provider switched on later is
        // picked up only by calling this again.
        providers.filter { systemLocationManager.isProviderEnabled(it) }.forEach {
            // With 0 ms and 0 m, every fix is delivered on the main looper, so saveLocation and
            // its Geocoder lookup run on the main thread.
            systemLocationManager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper())
        }
    }

    fun stopLocationUpdates() {
        if (!hasPermission()) return
        systemLocationManager.removeUpdates(listener)
    }

    private fun hasPermission(): Boolean = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    private fun saveLocation(location: Location) {
        // The address line is empty where the Geocoder has none or cannot be reached.
        val address = runCatching {
            Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()?.getAddressLine(0)
        }.getOrNull() ?: ""
        // Coordinates are stored as Double text, so 6.4474 becomes "6.4474".
        appPreference.saveDeviceLocation(location.latitude.toString(), location.longitude.toString(), address)
    }
}

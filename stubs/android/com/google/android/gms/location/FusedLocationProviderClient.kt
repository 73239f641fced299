// Plain stand-in for Google Play services' fused location provider, a device service that can't
// run here: it hands requests on to Android's LocationManager (which Robolectric lets a run feed).
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val manager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The last GPS fix the platform holds, if any. */
    val lastLocation: Task<Location?> get() = Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void?> {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = callback.onLocationResult(LocationResult(listOf(location)))
            override fun onProviderEnabled(provider: String) = callback.onLocationAvailability(LocationAvailability(true))
            override fun onProviderDisabled(provider: String) = callback.onLocationAvailability(LocationAvailability(false))
        }
        synchronized(listeners) { listeners.put(callback, listener) }?.let { manager.removeUpdates(it) }
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.intervalMillis,
            0f,
            listener,
            looper ?: Looper.getMainLooper(),
        )
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        synchronized(listeners) { listeners.remove(callback) }?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private companion object {
        // Shared by every client, as the real provider keys registrations by callback.
        val listeners = HashMap<LocationCallback, LocationListener>()
    }
}

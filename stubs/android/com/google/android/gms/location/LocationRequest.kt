// Plain stand-in for Google Play services' fused location provider, a device service that can't
// run here: it hands requests on to Android's LocationManager (which Robolectric lets a run feed).
package com.google.android.gms.location

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long, val minUpdateIntervalMillis: Long) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
    }
}

// Plain stand-in for Google Play services' fused location provider, a device service that can't
// run here: it hands requests on to Android's LocationManager (which Robolectric lets a run feed).
package com.google.android.gms.location

import android.location.Location

class LocationResult internal constructor(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

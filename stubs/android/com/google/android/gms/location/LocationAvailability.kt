// Plain stand-in for Google Play services' fused location provider, a device service that can't
// run here: it hands requests on to Android's LocationManager (which Robolectric lets a run feed).
package com.google.android.gms.location

class LocationAvailability internal constructor(val isLocationAvailable: Boolean)

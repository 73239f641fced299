/*
 * Lists the effects a location notice's button can trigger when tapped.
 */
package ir.pelnenex.taxi

enum class DriverLocationAction {
    LOCATION_SETTINGS,
    APP_PERMISSIONS,
    RETRY,
}

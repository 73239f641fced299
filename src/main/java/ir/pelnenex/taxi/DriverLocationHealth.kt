/*
 * Names four states of driver location readiness, from services off to ready.
 */
package ir.pelnenex.taxi

enum class DriverLocationHealth {
    SERVICES_OFF,
    PERMISSION_MISSING,
    NO_FIX,
    READY,
}

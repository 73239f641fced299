package ir.pelnenex.taxi

/**
 * Each non-READY value names one distinct reason location is unusable.
 */
internal enum class DriverLocationHealth {
    SERVICES_OFF,
    PERMISSION_MISSING,
    NO_FIX,
    READY,
}

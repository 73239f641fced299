/*
 * Carries a trip id and state, plus a status that may be absent.
 */
package ir.pelnenex.taxi

/**
 * Only status is nullable and defaults to null; trip_id and state must always be given.
 */
data class DriverAcceptanceResponse(val trip_id: Int, val state: String, val status: String? = null)

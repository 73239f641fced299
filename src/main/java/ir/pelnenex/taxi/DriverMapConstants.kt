/*
 * Defines shared constants for the offer countdown, the hold duration and the fallback map
 * coordinates.
 */
package ir.pelnenex.taxi

const val OFFER_COUNTDOWN_SECONDS = 15

const val HOLD_DURATION_MS = 1_200L

const val FALLBACK_LAT = 29.4970

const val FALLBACK_LNG = 60.8635

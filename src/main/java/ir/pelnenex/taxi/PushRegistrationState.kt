/*
 * Five states for push registration; nothing here defines the moves between them.
 */
package ir.pelnenex.taxi

internal enum class PushRegistrationState { UNKNOWN, PENDING, REGISTERED, FAILED, UNAVAILABLE }

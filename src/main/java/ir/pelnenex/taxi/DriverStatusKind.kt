/*
 * Alert categories: three for location, three for connection, plus the notice shown while
 * recovering.
 */
package ir.pelnenex.taxi

enum class DriverStatusKind {
    GPS_OFF,
    PERMISSION,
    NO_FIX,
    INTERNET,
    SOCKET,
    SERVER,
    RECOVERING,
}

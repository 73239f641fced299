/*
 * Five fixed pin kinds; no behaviour is attached to them here.
 */
package ir.pelnenex.taxi

enum class PinKind { ORIGIN, DEST, ME, DRIVER, GENERIC }

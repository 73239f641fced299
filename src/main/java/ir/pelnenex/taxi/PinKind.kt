package ir.pelnenex.taxi

internal enum class PinKind { ORIGIN, DEST, ME, DRIVER, GENERIC }

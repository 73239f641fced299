package ir.pelnenex.taxi

import java.io.IOException

/**
 * Signals that login was attempted while offline.
 */
internal class OfflineLoginException : IOException()

@file:JvmName("CargoSpecsKt")

package ir.pelnenex.taxi

/** Converts Persian and Arabic-Indic digits to ASCII digits; other characters are kept. */
fun normalizeCargoDigits(value: String): String = value.map { c ->
    when (c) {
        in '\u06F0'..'\u06F9' -> c - 1728
        in '\u0660'..'\u0669' -> c - 1584
        else -> c
    }
}.joinToString("")

/**
 * Always returns false, so callers branching on it never take the true branch.
 */
fun isCargoApp(): Boolean = false

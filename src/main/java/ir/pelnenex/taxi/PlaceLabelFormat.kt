/*
 * Formats place labels for display. The label is split at Persian or Latin commas and rejoined
 * with "، ". In each trimmed part, all digits become Extended Arabic-Indic digits. For street
 * labels, a leading number also moves after the name. rtlPlaceLabel then isolates each number for
 * right-to-left text.
 */
package ir.pelnenex.taxi

private val leadingStreetNumber =
    Regex("^([0-9٠-٩۰-۹]+(?:[/٫.][0-9٠-٩۰-۹]+)*)\\s+(.+)$")
private val numericPart =
    Regex("[0-9٠-٩۰-۹]+(?:[/٫.][0-9٠-٩۰-۹]+)*")
private val persianLetter = Regex("[آ-ی]")
private val meaningfulNumberPrefix = Regex(
    "^(?:" +
            "فروردین|اردیبهشت|خرداد|تیر|مرداد|شهریور|مهر|آبان|آذر|" +
            "دی|بهمن|اسفند|متری|تن|دستگاه" +
            ")(?:\\s|$)"
)

/**
 * ASCII and Arabic-Indic digits shift onto U+06F0–U+06F9, so '3' becomes U+06F3. Every other
 * character is kept as is.
 */
private fun persianLabelDigits(value: String): String = buildString(value.length) {
    value.forEach { character ->
        append(
            when (character.code) {
                in '0'.code..'9'.code -> 0x06F0 + (character.code - '0'.code)
                in 0x0660..0x0669 -> 0x06F0 + (character.code - 0x0660)
                else -> character.code
            }.toChar()
        )
    }
}

fun plainPlaceLabel(value: String, kind: String): String =
    value.split('،', ',').joinToString("، ") { rawPart ->
        var part = rawPart.trim()
        val matched = if (kind == "street") leadingStreetNumber.matchEntire(part) else null
        // The number moves only if the rest contains a Persian letter and does not begin with a
        // listed month or unit word, so "12 متری" stays as written.
        if (
            matched != null &&
            matched.groupValues[2].contains(persianLetter) &&
            !matched.groupValues[2].contains(meaningfulNumberPrefix)
        ) {
            part = "${matched.groupValues[2]} ${matched.groupValues[1]}"
        }
        persianLabelDigits(part)
    }

/**
 * Each number, including forms like 12/3, is wrapped in U+2066 and U+2069, so it stays
 * left-to-right inside right-to-left text.
 */
fun rtlPlaceLabel(value: String, kind: String): String =
    numericPart.replace(plainPlaceLabel(value, kind)) { "\u2066${it.value}\u2069" }

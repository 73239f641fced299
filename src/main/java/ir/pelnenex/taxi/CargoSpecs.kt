/*
 * Holds a cargo order's details with default values. validationError checks them and returns a
 * Persian message for the first rule that fails, or null when all pass. forEstimate returns a copy
 * with the descriptive and transient fields cleared. The recipient mobile is converted to ASCII
 * digits before it is checked.
 */
package ir.pelnenex.taxi

data class CargoSpecs(
    val kind: String = "light",             // light | heavy
    val description: String = "",
    val weight_kg: Int = 80,               // 1..5000
    val length_cm: Int = 100,              // 1..600
    val width_cm: Int = 80,                // 1..300
    val height_cm: Int = 60,              // 1..300
    val recipient_mobile: String = "",     // 11-digit mobile starting with 09
    val declared_value: Long = 0,          // 0..1_000_000_000_000
    val assistance: Boolean = false,
    val photo_base64: String? = null,
    val photo_path: String? = null,
    val delivery_code: String? = null,
) {
    /**
     * Any kind other than "heavy", including an invalid one, gets the light label.
     */
    val kindLabel get() = if (kind == "heavy") "نیسان" else "وانت سبک"

    /**
     * Rules are checked from top to bottom, so only the first failure is reported; a blank
     * description with weight 0 reports the description.
     */
    fun validationError(): String? = when {
        kind !in listOf("light", "heavy") -> "نوع وانت را انتخاب کنید"
        description.isBlank() || description.length > 300 -> "شرح بار را وارد کنید"
        weight_kg !in 1..5000 -> "وزن بار را درست وارد کنید"
        length_cm !in 1..600 || width_cm !in 1..300 || height_cm !in 1..300 ->
            "ابعاد بار را درست وارد کنید"
        // Persian digits are converted first, so "۰۹۱۲۳۴۵۶۷۸۹" passes. matches needs the whole
        // string, so exactly 11 characters.
        !Regex("09[0-9]{9}").matches(normalizeCargoDigits(recipient_mobile)) ->
            "شماره گیرنده باید ۱۱ رقم باشد"
        declared_value !in 0..1_000_000_000_000L -> "ارزش تقریبی بار معتبر نیست"
        else -> null
    }

    /** Payload for the estimate: descriptive + transient fields removed. */
    fun forEstimate(): CargoSpecs = copy(
        description = "", recipient_mobile = "", declared_value = 0,
        photo_base64 = null, photo_path = null, delivery_code = null,
    )
}

/** Converts Persian and Arabic-Indic digits to ASCII digits; other characters are kept. */
fun normalizeCargoDigits(value: String): String = value.map { c ->
    when (c) {
        in '\u06F0'..'\u06F9' -> c - 1728
        in '\u0660'..'\u0669' -> c - 1584
        else -> c
    }
}.joinToString("")

fun isCargoApp(): Boolean = false

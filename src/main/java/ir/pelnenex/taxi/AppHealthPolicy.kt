/*
 * Groups device manufacturer names into shared family keys and reduces three notification checks
 * to one flag.
 */
package ir.pelnenex.taxi

fun manufacturerHealthFamily(manufacturer: String): String? {
    // Lowercasing first makes matching ignore case; unlisted names yield null.
    return when (manufacturer.lowercase()) {
        "samsung" -> "samsung"
        "xiaomi", "redmi", "poco" -> "xiaomi"
        "huawei", "honor" -> "huawei"
        "oppo" -> "oppo"
        "vivo" -> "vivo"
        "oneplus" -> "oneplus"
        "realme" -> "oppo"
        else -> null
    }
}

fun notificationsHealthy(
    permissionGranted: Boolean,
    appEnabled: Boolean,
    channelsEnabled: Boolean,
): Boolean = permissionGranted && appEnabled && channelsEnabled

package ir.pelnenex.taxi

/** Returns product strings as-is (no tenant substitution). */
internal fun tenantBrand(text: String): String = text

/*
 * Maps Arabic yeh and kaf to the Persian forms, and turns zero-width non-joiners and whitespace
 * runs into single spaces.
 */
package ir.pelnenex.taxi

internal fun normalizedPlaceQuery(value: String): String = value
    .replace('ي', 'ی')
    .replace('ك', 'ک')
    .replace('\u200C', ' ')
    .replace("\\s+".toRegex(), " ")
    .trim()

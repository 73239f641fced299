/*
 * Place search results; items may be null, while attribution and source default to empty.
 */
package ir.pelnenex.taxi

data class GeoSearchResponse(
    val items: List<GeoPlace>? = null,
    val attribution: String = "",
    val source: String = "",
)

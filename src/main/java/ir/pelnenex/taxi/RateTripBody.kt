/*
 * Holds a trip rating: a star count and an optional comment, empty by default.
 */
package ir.pelnenex.taxi

data class RateTripBody(
    val stars: Int,
    val comment: String = "",
)

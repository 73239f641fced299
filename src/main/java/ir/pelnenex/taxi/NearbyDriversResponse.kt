/*
 * Wraps the list of nearby drivers returned together in one response.
 */
package ir.pelnenex.taxi

data class NearbyDriversResponse(
    val drivers: List<NearbyDriver>,
)

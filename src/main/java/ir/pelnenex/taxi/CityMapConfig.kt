package ir.pelnenex.taxi

/** City map defaults: the city name and its map center. */
data class CityMapConfig(
    val city: String = "",
    val lat: Double = 29.4963,
    val lng: Double = 60.8629,
)

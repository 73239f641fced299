package ir.pelnenex.taxi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/** OpenStreetMap raster tiles, the same map data the app credits elsewhere. */
private const val MAP_STYLE_JSON = """{"version":8,"sources":{"osm":{"type":"raster","tiles":["https://tile.openstreetmap.org/{z}/{x}/{y}.png"],"tileSize":256,"attribution":"© OpenStreetMap"}},"layers":[{"id":"osm","type":"raster","source":"osm"}]}"""

/**
 * MapLibre map with pins and a route line. The camera starts at [center]; after that it moves only
 * when [recenterKey] changes (back to [center]) or [fitKey] changes to a non-zero value (framing
 * [fitPoints], kept [bottomPaddingPx] clear of a sheet). A tap reports its point to [onMapClick].
 */
@Composable
fun PelnenexMap(
    modifier: Modifier = Modifier,
    center: MapPoint,
    markers: List<MapPoint> = emptyList(),
    recenterKey: Int = 0,
    fitKey: Int = 0,
    fitPoints: List<MapPoint> = emptyList(),
    interactive: Boolean = true,
    routePoints: List<MapPoint> = emptyList(),
    routeColor: Color = DRIVER_ROUTE_COLOR,
    fitPaddingPx: Int = 0,
    bottomPaddingPx: Int = 0,
    onMapClick: ((Double, Double) -> Unit)? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val state = remember { VectorMapState() }
    val mapView = remember {
        MapLibre.getInstance(context)
        MapView(context).apply { onCreate(null) }
    }
    var ready by remember { mutableStateOf(false) }
    val currentOnClick by rememberUpdatedState(onMapClick)
    val currentCenter by rememberUpdatedState(center)

    // The view follows the screen's lifecycle; adding the observer replays the events up to the
    // current state, so a map composed on a resumed screen starts and resumes at once.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> state.start(mapView)
                Lifecycle.Event.ON_RESUME -> state.resume(mapView)
                Lifecycle.Event.ON_PAUSE -> state.pause(mapView)
                Lifecycle.Event.ON_STOP -> state.stop(mapView)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            state.stop(mapView)
            state.destroyed = true
            state.map = null
            mapView.onDestroy()
        }
    }
    LaunchedEffect(mapView) {
        mapView.getMapAsync { map ->
            if (state.destroyed) return@getMapAsync
            map.setStyle(Style.Builder().fromJson(MAP_STYLE_JSON)) {
                if (state.destroyed) return@setStyle
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentCenter.toLatLng(), DEFAULT_CITY_ZOOM))
                map.addOnMapClickListener { point ->
                    val click = currentOnClick ?: return@addOnMapClickListener false
                    click(point.latitude, point.longitude)
                    true
                }
                state.map = map
                ready = true
            }
        }
    }

    AndroidView(factory = { mapView }, modifier = modifier)

    // Applied after each composition, with the arguments of that composition.
    if (ready) SideEffect {
        val map = state.map ?: return@SideEffect
        map.uiSettings.setAllGesturesEnabled(interactive)
        // Pins and the line are redrawn only when they change, not on every recomposition.
        if (state.points != markers || state.route != routePoints) {
            map.clear()
            if (routePoints.size >= 2) {
                map.addPolyline(PolylineOptions().addAll(routePoints.map { it.toLatLng() }).color(routeColor.toArgb()).width(5f))
            }
            markers.forEach { map.addMarker(MarkerOptions().position(it.toLatLng()).title(it.label)) }
            state.points = markers
            state.route = routePoints
        }
        if (recenterKey != state.lastRecenter) {
            state.lastRecenter = recenterKey
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(center.toLatLng(), DEFAULT_CITY_ZOOM))
        }
        if (fitKey != 0 && fitKey != state.lastFit) {
            state.lastFit = fitKey
            val distinct = fitPoints.map { it.toLatLng() }.distinct()
            // Bounds need two distinct points; a single point is centred instead.
            if (distinct.size >= 2) {
                val bounds = LatLngBounds.Builder().apply { distinct.forEach { include(it) } }.build()
                map.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, fitPaddingPx, fitPaddingPx, fitPaddingPx, fitPaddingPx + bottomPaddingPx)
                )
            } else if (distinct.size == 1) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(distinct[0], DEFAULT_CITY_ZOOM))
            }
        }
    }
}

private fun MapPoint.toLatLng() = LatLng(lat, lng)

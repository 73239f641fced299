/*
 * Builds the place-search screens for choosing a trip origin or destination, plus two helpers that
 * turn an address into display text. RouteSearchControls keeps one nullable flag for which end is
 * being picked and shows PlaceSearchDialog while that flag is set. A pick is passed to the caller
 * and the flag is reset. The dialog waits for a pause in typing, asks Repositories.geo for matches
 * near a bounded centre, and checks every result before showing it. Two counters let it ignore
 * late answers for a query that was edited or run again.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import androidx.compose.foundation.layout.RowScope

/**
 * These label lambdas take a RowScope receiver, which matches the content slot of Material 3
 * buttons; the two hint lambdas below have no receiver, so they fit text-field slots.
 */
val originSearchLabel: @Composable RowScope.() -> Unit = {
    Text("جستجوی مبدأ")
}

val destinationSearchLabel: @Composable RowScope.() -> Unit = {
    Text("جستجوی مقصد")
}

val backText: @Composable RowScope.() -> Unit = {
    Text("بازگشت")
}

val streetHintText: @Composable () -> Unit = {
    Text("خیابان، محله یا نام مکان")
}

val squareHintText: @Composable () -> Unit = {
    Text("خیابان، میدان یا نام مکان")
}

val pickOnMapText: @Composable RowScope.() -> Unit = {
    Text("انتخاب نقطه روی نقشه")
}

val mapSourceText: @Composable RowScope.() -> Unit = {
    Text("منبع و مجوز نقشه")
}

val fetchPlaceDataText: @Composable RowScope.() -> Unit = {
    Text("دریافت داده‌های مکان‌ها")
}

/**
 * Returns the trimmed text, or null when the value is null, blank, or starts with the fixed
 * placeholder phrase the regex matches. The regex allows whitespace or zero-width non-joiners and
 * one optional letter between the phrase's two words. For example, "  Zand St " gives "Zand St"
 * and "   " gives null.
 */
internal fun readableAddress(value: String?): String? {
    val normalized = value?.trim().orEmpty()
    if (normalized.isEmpty() || normalized.matches(Regex("""^نقطه[\s\u200c]*(?:ی\s*)?انتخاب.*"""))) return null
    return normalized
}

/**
 * Never returns null: any value that readableAddress rejects is replaced by a fixed notice, so
 * callers can print the result directly.
 */
internal fun tripAddressLabel(value: String?): String =
    readableAddress(value) ?: "نقطه انتخاب‌شده روی نقشه؛ آدرس متنی در دسترس نیست"

@Composable
fun RouteSearchControls(
    token: String,
    center: MapPoint,
    destinationEnabled: Boolean,
    onPick: (origin: Boolean, place: GeoPlace) -> Unit,
) {
    // null means no dialog is open; true picks the origin and false the destination. The value is
    // passed as origin to PlaceSearchDialog.
    var open by remember { mutableStateOf<Boolean?>(null) }
    // Because open = !destinationEnabled, tapping the summary opens the destination picker once a
    // destination is allowed, and the origin picker before that.
    Surface(
        onClick = { open = !destinationEnabled },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, PelnenexColors.paxBorder),
    ) {
        Text(
            if (destinationEnabled) "جستجوی آدرس مقصد…" else "جستجوی آدرس مبدأ…",
            Modifier.padding(14.dp),
            color = PelnenexColors.paxTextMuted,
        )
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.weight(1f)) { Text("مبدأ") }
        // Disabled until destinationEnabled is true, so neither this button nor the summary can
        // open the destination picker early.
        OutlinedButton(
            onClick = { open = false },
            modifier = Modifier.weight(1f),
            enabled = destinationEnabled,
        ) { Text("مقصد") }
    }
    // Copying to a local val lets the delegated state be smart-cast to Boolean. The onPick lambda
    // then reports the side that was open when the dialog was built.
    val picker = open
    if (picker != null) {
        PlaceSearchDialog(
            token = token,
            center = center,
            origin = picker,
            onDismiss = { open = null },
            onPick = {
                onPick(picker, it)
                open = null
            },
        )
    }
}

@Composable
fun PlaceSearchDialog(
    token: String,
    center: MapPoint,
    origin: Boolean,
    onDismiss: () -> Unit,
    onPick: (GeoPlace) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var results by remember { mutableStateOf<List<GeoPlace>>(emptyList()) }
    var attribution by remember { mutableStateOf("") }
    var resultSource by remember { mutableStateOf("") }
    val uriHandler = LocalUriHandler.current
    // searchRevision grows only on an explicit search and is a key of the effect, so it restarts
    // the request. revision also grows on every edit that changes the meaning, and a running
    // request compares against it to learn that it is stale.
    var searchRevision by remember { mutableStateOf(0) }
    var revision by remember { mutableStateOf(0) }
    // Length checks, the effect key and the request all use this normalized form, so an edit that
    // normalizes to the same text does not start a new search.
    val normalizedQuery = normalizedPlaceQuery(query)
    // Fall back to the office city when the map center lies outside Iran.
    val lat = center.lat.takeIf { it.isFinite() && it in 24.0..40.5 } ?: 29.4963
    // Each coordinate is checked on its own. A centre with a valid latitude but a non-finite
    // longitude keeps its latitude and takes only the fallback longitude.
    val lng = center.lng.takeIf { it.isFinite() && it in 43.5..64.0 } ?: 60.8629
    // The search centre may be a pin («مبدأ»); the office city comes from the server's city answer.
    val officeCity = rememberCityMapCenter(token)

    // Does nothing below three normalized characters. Otherwise it bumps both counters, so running
    // the same query again still restarts the effect and makes any request in flight stale.
    fun search() {
        if (normalizedQuery.length >= 3) {
            revision += 1
            searchRevision += 1
        }
    }

    // Restarts when the normalized query, an explicit search, the token or the bounded centre
    // changes, and the restart cancels the previous coroutine. State is cleared first so an old
    // list never shows beside a new query.
    LaunchedEffect(normalizedQuery, searchRevision, token, lat, lng) {
        // Captured before the delay; any later edit or search bumps revision, and this request's
        // answer is then ignored.
        val requestRevision = revision
        results = emptyList()
        error = null
        attribution = ""
        resultSource = ""
        loading = false
        if (normalizedQuery.length < 3) return@LaunchedEffect
        loading = true
        try {
            // Typing within 450 ms restarts the effect and cancels this delay, so only the last
            // pause in typing sends a request.
            delay(450)
            val response = Repositories.geo.searchPlaces(token, normalizedQuery, lat, lng)
            // Throws if the effect was cancelled during the call, so a superseded response never
            // writes state.
            currentCoroutineContext().ensureActive()
            // Drop answers for a query that has since been edited or re-run.
            if (requestRevision != revision || normalizedPlaceQuery(query) != normalizedQuery) return@LaunchedEffect
            if (response.isSuccessful) {
                val body = response.body()
                val items = body?.items
                // The whole list is rejected if any item lies outside the same bounding box used
                // for the centre, or has a blank name or address. A null items list counts as
                // invalid. An empty list is accepted and shows the nothing-found message.
                if (items != null && items.all { place ->
                        place.lat.isFinite() && place.lng.isFinite() &&
                            place.lat in 24.0..40.5 && place.lng in 43.5..64.0 &&
                            place.name.isNotBlank() && place.address.isNotBlank()
                    }
                ) {
                    results = items
                    attribution = body?.attribution.orEmpty()
                    resultSource = body?.source.orEmpty()
                    if (results.isEmpty()) error = "مکانی پیدا نشد؛ نام خیابان یا محله را کامل‌تر بنویسید یا روی نقشه انتخاب کنید."
                } else {
                    error = "پاسخ جستجو معتبر نبود؛ دوباره تلاش کنید یا روی نقشه انتخاب کنید."
                }
            } else {
                // 401 and 429 get their own messages; any other HTTP failure gets a general one
                // that points to choosing on the map.
                error = when (response.code()) {
                    401 -> "نشست ورود تمام شده؛ دوباره وارد شوید."
                    429 -> "کمی صبر کنید و دوباره جستجو کنید."
                    else -> "پیشنهاد مکان فعلاً در دسترس نیست؛ می‌توانید روی نقشه انتخاب کنید."
                }
            }
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of being
            // reported as a connection error by the next catch.
            throw failure
        } catch (failure: Exception) {
            if (requestRevision == revision) error = "ارتباط برقرار نشد؛ دوباره تلاش کنید."
        } finally {
            // Only the current request clears loading. A stale one leaves it alone, because the
            // edit handler has already set it to false or a newer request owns it.
            if (requestRevision == revision) loading = false
        }
    }

    // usePlatformDefaultWidth = false together with fillMaxSize makes the dialog cover the whole
    // screen. The inset paddings below keep the content clear of the system bars and the keyboard.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color.White) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().padding(20.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(if (origin) "انتخاب مبدأ" else "انتخاب مقصد", style = MaterialTheme.typography.titleLarge)
                    TextButton(onClick = onDismiss) { Text("بستن") }
                }
                Text("شهر دفتر: ${officeCity.label} • نام خیابان یا محله",
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 10.dp))

                // Input is capped at 120 characters. An edit that changes the normalized text
                // bumps revision and clears the list, error and loading at once, so old results
                // disappear before the debounced effect restarts. An edit that normalizes to the
                // same text leaves everything in place.
                OutlinedTextField(
                    value = query,
                    onValueChange = { value ->
                        val trimmed = value.take(120)
                        val changedMeaning = normalizedPlaceQuery(trimmed) != normalizedPlaceQuery(query)
                        if (changedMeaning) {
                            revision += 1
                            error = null
                            results = emptyList()
                            loading = false
                        }
                        query = trimmed
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("خیابان، کوچه، محله یا پلاک") },
                    placeholder = { Text("مثلاً: زند برج ائتلاف") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search() }),
                    shape = RoundedCornerShape(16.dp),
                )

                Spacer(Modifier.height(12.dp))
                // Disabled while loading or below three characters. search() checks the length
                // again, so the keyboard Search action with a short query does nothing.
                Button(
                    onClick = { search() },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = !loading && normalizedQuery.length >= 3,
                ) { Text(if (loading) "در حال دریافت پیشنهادها…" else "جستجوی دوباره") }
                if (normalizedQuery.length < 3) {
                    Text(
                        "حداقل سه حرف بنویسید؛ پیشنهادها خودکار نمایش داده می‌شوند.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Closes the dialog through onDismiss without calling onPick, leaving the choice
                // to the map.
                TextButton(onClick = onDismiss) { Text("انتخاب روی نقشه و دایرکشن ۲۵۰ متری", maxLines = 2) }

                Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 12.dp)) }
                    results.forEach { place ->
                        Row(Modifier.fillMaxWidth().clickable { onPick(place) }.padding(vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // The marker is given !origin, so it is told whether this list is for
                            // the destination.
                            PaxMarker(!origin)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    rtlPlaceLabel(place.name, place.kind),
                                    modifier = Modifier.fillMaxWidth(),
                                    color = PassengerDesign.ink,
                                    style = MaterialTheme.typography.titleSmall.copy(textDirection = TextDirection.Rtl),
                                )
                                Text(
                                    rtlPlaceLabel(place.address, place.kind),
                                    modifier = Modifier.fillMaxWidth(),
                                    color = PassengerDesign.muted,
                                    style = MaterialTheme.typography.bodySmall.copy(textDirection = TextDirection.Rtl),
                                )
                                // For street and locality results, the row adds a note asking the
                                // user to check the exact point on the map.
                                if (place.kind == "street" || place.kind == "locality") {
                                    Text(
                                        "نقطهٔ پیشنهادی؛ محل دقیق را روی نقشه بررسی کنید",
                                        color = PassengerDesign.muted,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                        HorizontalDivider(color = PassengerDesign.line)
                    }
                    // Attribution shows only alongside a non-empty list. The two links below also
                    // require the server to report the source as local_osm.
                    if (attribution.isNotBlank() && results.isNotEmpty()) Text(attribution, style = MaterialTheme.typography.labelSmall)
                    if (resultSource == "local_osm" && results.isNotEmpty()) {
                        TextButton(
                            onClick = { uriHandler.openUri("https://www.openstreetmap.org/copyright") },
                        ) { Text("دریافت مجوز OpenStreetMap (ODbL 1.0)", maxLines = 2) }
                        // Any trailing slash is trimmed from the API base URL so that it joins the
                        // path with exactly one slash.
                        TextButton(
                            onClick = {
                                val base = ApiClient.baseUrl.trimEnd('/')
                                uriHandler.openUri("$base/static/rides/local_search/shiraz-places.json.gz")
                            },
                        ) { Text("دریافت داده مکان", maxLines = 2) }
                    }
                }
            }
        }
    }
}

/*
 * Floats a driver-location notice bubble over the screen's content, positioned inside a rectangle
 * that screen components claim by registering their window bounds. DriverStatusLayout creates a
 * shared DriverStatusOverlayState and hands it down through LocalDriverStatusOverlay.
 * DriverStatusAnchor instances write their own bounds and owner token into that state. The layout
 * reads those bounds back to choose the bubble's slot, publishes the chosen slot as displayArea,
 * and records the bubble's drawn bounds as overlayBounds. rememberDriverStatus separately polls
 * DriverStatusPresenter, every 250 ms while the screen is in the foreground, to produce the
 * current alert.
 */
package ir.pelnenex.taxi

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.roundToInt

/**
 * Defaults to null, so anchors placed outside a DriverStatusLayout find no state and do nothing.
 */
val LocalDriverStatusOverlay: ProvidableCompositionLocal<DriverStatusOverlayState?> =
    staticCompositionLocalOf { null }

/**
 * Registers the wrapped box's window bounds as either the primary slot (area) or the fallback slot
 * (fallbackArea), depending on fallback. When several anchors of the same kind are on screen,
 * whichever is positioned last wins. On dispose, an anchor clears its slot only if its own token
 * is still the owner, so removing an older anchor never erases a newer anchor's bounds.
 */
@Composable
fun DriverStatusAnchor(modifier: Modifier, fallback: Boolean = false) {
    // Without a provided overlay state, nothing is composed at all, including the Box, so the
    // modifier is not applied.
    val state = LocalDriverStatusOverlay.current ?: return
    // Identity token so only this anchor clears the slot it claimed.
    val owner = remember { Any() }
    DisposableEffect(state) {
        onDispose {
            if (fallback && state.fallbackOwner === owner) {
                state.fallbackOwner = null
                state.fallbackArea = null
            }
            if (!fallback && state.owner === owner) {
                state.owner = null
                state.area = null
            }
        }
    }
    // Runs after every layout pass, so the stored rectangle follows scrolling and resizing of the
    // anchor.
    Box(modifier.onGloballyPositioned {
        if (fallback) {
            state.fallbackOwner = owner
            state.fallbackArea = it.boundsInWindow()
        } else {
            state.owner = owner
            state.area = it.boundsInWindow()
        }
    })
}

/**
 * Returns the latest alert, recomputed by the presenter. The remembered presenter keeps its
 * internal state across ticks and across restarts of the effect.
 */
@Composable
fun rememberDriverStatus(input: DriverStatusInput): DriverStatusAlert? {
    val presenter = remember { DriverStatusPresenter() }
    val visible = rememberForeground()
    val output = remember { mutableStateOf<DriverStatusAlert?>(null) }
    // The effect restarts whenever input or foreground visibility changes. In the background it
    // computes exactly one update (with visible = false) and then stops. In the foreground it
    // re-evaluates every 250 ms against elapsedRealtime, which does not jump when the wall clock
    // is changed.
    LaunchedEffect(input, visible) {
        while (true) {
            output.value = presenter.update(input, SystemClock.elapsedRealtime(), visible)
            if (!visible) break
            delay(250L)
            if (!isActive) break
        }
    }
    return output.value
}

/**
 * Wraps content and draws the notice bubble on top of it in one of three slots. Passing recovered
 * = true switches the bubble to the muted colour.
 */
@Composable
fun DriverStatusLayout(
    notice: DriverLocationNotice?,
    onRetry: () -> Unit,
    recovered: Boolean = false,
    content: @Composable () -> Unit,
) {
    val holder = remember { DriverStatusOverlayState() }
    val density = LocalDensity.current
    val windowInsets = WindowInsets.safeDrawing.asPaddingValues()
    val root = remember { mutableStateOf<Rect?>(null) }
    val visible = notice != null
    val topPadding = windowInsets.calculateTopPadding() + 4.dp
    // Clearing overlayBounds when there is no notice stops readers from seeing the bounds of a
    // bubble that is no longer drawn.
    SideEffect {
        holder.visible = visible
        if (notice == null) holder.overlayBounds = null
    }
    CompositionLocalProvider(LocalDriverStatusOverlay provides holder) {
        Box(Modifier.fillMaxSize().onGloballyPositioned { root.value = it.boundsInWindow() }) {
            Box(Modifier.fillMaxSize()) { content() }
            val rootArea = root.value
            // Prefer a tall enough anchor, then the fallback anchor, then a strip below the top inset.
            val anchor = holder.area?.takeIf { it.bottom - it.top >= with(density) { 48.dp.toPx() } }
                ?: holder.fallbackArea ?: rootArea?.let {
                    // The default strip is inset 64 dp from each side, starts 4 dp below the
                    // safe-drawing top inset, and is 88 dp tall.
                    with(density) {
                        Rect(it.left + 64.dp.toPx(), it.top + topPadding.toPx(), it.right - 64.dp.toPx(), it.top + topPadding.toPx() + 88.dp.toPx())
                    }
                }
            // Published after composition so other code can read which rectangle was actually
            // chosen.
            SideEffect { holder.displayArea = anchor }
            // All three conditions are required: without the root bounds the offset cannot be made
            // relative, and a zero-size anchor would give an empty bubble.
            if (notice != null && anchor != null && rootArea != null && anchor.width > 0 && anchor.height > 0) {
                val slotWidth = with(density) { (anchor.right - anchor.left).toDp() }
                // The height is capped by the anchor, with a target of max(52 dp, 34·fontScale +
                // 16 dp). At fontScale 1.0 that gives max(52, 50) = 52 dp; at 1.5 it gives 67 dp.
                // A 60 dp-tall anchor at 1.5 therefore yields 60 dp.
                val height = minOf(with(density) { (anchor.bottom - anchor.top).toDp() }, maxOf(52.dp, ((34f * density.fontScale) + 16f).dp))
                DriverStatusBubble(
                    notice,
                    onRetry,
                    recovered,
                    Modifier.align(AbsoluteAlignment.TopLeft).absoluteOffset {
                        // The anchor is in window coordinates, so subtracting the root's origin
                        // converts it into this Box's own coordinate space.
                        IntOffset((anchor.left - rootArea.left).roundToInt(), (anchor.top - rootArea.top).roundToInt())
                    }.width(slotWidth).height(height).onGloballyPositioned { holder.overlayBounds = it.boundsInWindow() },
                )
            }
        }
    }
}

/**
 * Shows the title with a status dot and an action icon. Tapping the title opens a dialog with the
 * full, scrollable message.
 */
@Composable
private fun DriverStatusBubble(notice: DriverLocationNotice, onRetry: () -> Unit, recovered: Boolean, modifier: Modifier) {
    val context = LocalContext.current
    val showMessage = remember { mutableStateOf(false) }
    // Shared by the icon button and the dialog's confirm button, so both perform the same action.
    // The two settings actions launch system screens: the location source settings, or this app's
    // details page found by its package name.
    val runNoticeAction = {
        when (notice.action) {
            DriverLocationAction.RETRY -> onRetry()
            DriverLocationAction.LOCATION_SETTINGS -> context.startActivity(Intent("android.settings.LOCATION_SOURCE_SETTINGS"))
            DriverLocationAction.APP_PERMISSIONS -> context.startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", context.packageName, null)))
        }
    }
    // The recovered flag only changes the colour of the dot and the title; the action stays the
    // same.
    val color = if (recovered) PelnenexColors.driverTextMuted else PelnenexColors.driverDanger
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = PelnenexColors.driverCard, shadowElevation = 3.dp) {
        Row(Modifier.fillMaxSize().padding(start = 10.dp, end = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).background(color, CircleShape))
            // The title is clipped to two lines with an ellipsis, which is why the full message is
            // offered through a tap.
            Text(
                notice.title,
                Modifier.weight(1f).padding(horizontal = 8.dp).clickable { showMessage.value = true },
                color = color,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            IconButton(runNoticeAction, Modifier.size(48.dp)) {
                Icon(if (notice.action == DriverLocationAction.RETRY) Icons.Filled.Refresh else Icons.Filled.Settings, notice.actionLabel, tint = PelnenexColors.driverPrimary)
            }
        }
    }
    // Dismissing the dialog, either by tapping outside or with the close button, only resets the
    // flag; it does not run the notice action.
    if (showMessage.value) AlertDialog(
        onDismissRequest = { showMessage.value = false },
        title = { Text(notice.title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(notice.message) } },
        confirmButton = { TextButton(runNoticeAction) { Text(notice.actionLabel) } },
        dismissButton = { TextButton({ showMessage.value = false }) { Text("بستن") } },
    )
}

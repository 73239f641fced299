/*
 * Shows a full-screen vertical gradient with a centered logo that fades in and grows to full size,
 * then calls onFinished after a fixed wait. Three effects keyed on Unit start together on first
 * composition and run independently, so the timer does not wait on the animations.
 */
package ir.pelnenex.taxi

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // Remembered so recomposition keeps the running value; reading .value below redraws each
    // frame.
    val alpha = remember { Animatable(0f) }
    val scale = remember { Animatable(0.86f) }

    // Separate effects let fade and scale run in parallel; one coroutine would run them back to
    // back.
    LaunchedEffect(Unit) {
        alpha.animateTo(1f, tween(600, easing = FastOutSlowInEasing))
    }
    LaunchedEffect(Unit) {
        scale.animateTo(1f, tween(700, easing = FastOutSlowInEasing))
    }
    LaunchedEffect(Unit) {
        // Counted from first composition: after the 700 ms scale ends, the full logo stays about
        // 900 ms.
        delay(1600)
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(PelnenexColors.brandSplashTop, PelnenexColors.brandSplashBottom)
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.pelnenex_logo_splash),
            contentDescription = tenantBrand("راهدان"),
            modifier = Modifier
                .fillMaxWidth(0.62f)
                .alpha(alpha.value)
                .scale(scale.value),
        )
    }
}

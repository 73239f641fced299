package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver fits the content slot of Material3 buttons, so these labels can be passed as
 * button content.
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

/**
 * No receiver here, so this fits text field placeholder or label slots.
 */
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

package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val useCameraPhotoText: @Composable RowScope.() -> Unit = {
    Text("استفاده از عکس")
}

val retakePhotoText: @Composable RowScope.() -> Unit = {
    Text("عکس مجدد")
}

val cancelText: @Composable RowScope.() -> Unit = {
    Text("انصراف")
}

val closeText: @Composable RowScope.() -> Unit = {
    Text("بستن")
}

/**
 * Unlike the others here it has no RowScope receiver, so it fits text field label or placeholder
 * slots.
 */
val optionalLabel: @Composable () -> Unit = {
    Text("جست‌وجو (اختیاری)")
}

package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each content lambda is stored once and never reassigned here, so every getter read returns the
 * same instance and nothing is allocated per recomposition.
 */
object ComposableSingletonsPassengerRatingDialog {
    private var `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(text = "مشاهده خلاصه سفر")
    }

    private var `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(text = "فعلاً نه",
            color = PassengerDesign.muted,
            fontSize = 13.5.sp
        )
    }

    private var `lambda-3`: @Composable () -> Unit = {
        Text(text = "نظر خود را بنویسید (اختیاری)", fontSize = 13.sp)
    }

    val `lambda$_1229994328$app`: @Composable RowScope.() -> Unit
        get() = `lambda-1`

    val `lambda$516525645$app`: @Composable RowScope.() -> Unit
        get() = `lambda-2`

    val `lambda$_28456247$app`: @Composable () -> Unit
        get() = `lambda-3`
}

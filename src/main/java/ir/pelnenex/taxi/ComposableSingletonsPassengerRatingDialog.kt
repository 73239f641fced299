/*
 * Holds fixed composable content for a rating dialog: two button bodies and a comment placeholder.
 * Each lambda sits in a private var and is read only through a getter, so every read returns the
 * same lambda instance.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ComposableSingletonsPassengerRatingDialog {
    private var _tripSummaryButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "مشاهده خلاصه سفر")
    }

    /**
     * Unlike the summary button's plain text, this label sets its own color from
     * PassengerDesign.muted and a 13.5 sp size.
     */
    private var _notNowButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "فعلاً نه",
            color = PassengerDesign.muted,
            fontSize = 13.5.sp
        )
    }

    private var _commentPlaceholder: @Composable () -> Unit = {
        Text(text = "نظر خود را بنویسید (اختیاری)", fontSize = 13.sp)
    }

    val tripSummaryButtonContent: @Composable RowScope.() -> Unit
        get() = _tripSummaryButtonContent

    val notNowButtonContent: @Composable RowScope.() -> Unit
        get() = _notNowButtonContent

    val commentPlaceholder: @Composable () -> Unit
        get() = _commentPlaceholder
}

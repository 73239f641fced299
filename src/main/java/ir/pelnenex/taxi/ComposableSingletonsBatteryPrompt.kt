/*
 * Holds the parts of one prompt as composable lambdas: an icon, a title, a body text and two
 * button contents. Each is a val on an object, so it is created once on first access and the same
 * instance goes to every caller. The two RowScope lambdas fit row-shaped slots such as button
 * content. The others take no receiver and fit plain slots. None of them holds state or callbacks,
 * so the caller that places them decides what the buttons do.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsBatteryPrompt {
    /**
     * Bold weight sets this label apart from the one in dismissButtonContent, which keeps the
     * default weight.
     */
    internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u062a\u0646\u0638\u06cc\u0645 \u0645\u06cc\u200c\u06a9\u0646\u0645",
            fontWeight = FontWeight.Bold
        )
    }

    internal val dismissButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u0628\u0639\u062f\u0627\u064b")
    }

    /**
     * With a null contentDescription, accessibility services treat the icon as decorative. The
     * tint comes from PelnenexColors.driverPrimary rather than from the enclosing content color.
     */
    internal val icon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.NotificationsActive,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = PelnenexColors.driverPrimary
        )
    }

    internal val title: @Composable () -> Unit = {
        Text(
            "\u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0628\u0647\u200c\u0645\u0648\u0642\u0639 \u0633\u0641\u0631\u0647\u0627",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Only the first string passes through tenantBrand. The second string is appended unchanged
     * after two newlines, so it shows as a separate paragraph. lineHeight of 25.sp sets the
     * spacing of the wrapped lines.
     */
    internal val text: @Composable () -> Unit = {
        Text(
            tenantBrand("\u0628\u0647\u06cc\u0646\u0647\u200c\u0633\u0627\u0632\u06cc \u0628\u0627\u062a\u0631\u06cc \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0641\u0639\u0627\u0644\u06cc\u062a \u0631\u0627\u0647\u062f\u0627\u0646 \u062f\u0631 \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u0631\u0627 \u0645\u062d\u062f\u0648\u062f \u06a9\u0646\u062f \u0648 \u062f\u0631\u06cc\u0627\u0641\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0633\u0641\u0631 \u0631\u0627 \u0628\u0647 \u062a\u0623\u062e\u06cc\u0631 \u0628\u06cc\u0646\u062f\u0627\u0632\u062f.") +
                "\n\n\u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0628\u0627\u062a\u0631\u06cc\u060c \u0627\u062c\u0627\u0632\u0647 \u0641\u0639\u0627\u0644\u06cc\u062a \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f. \u062a\u063a\u06cc\u06cc\u0631 \u0627\u06cc\u0646 \u06af\u0632\u06cc\u0646\u0647 \u0641\u0642\u0637 \u0628\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u0645\u0627 \u0627\u0646\u062c\u0627\u0645 \u0645\u06cc\u200c\u0634\u0648\u062f.",
            lineHeight = 25.sp
        )
    }
}

/*
 * Chooses which incoming chat message should raise a banner, and draws that banner.
 * latestIncomingTripMessage returns nothing while no message is unread or the chat is already
 * open. Otherwise it returns the highest-id message from another role past the dismissal mark.
 * IncomingTripMessageCard only reports taps through onDismiss and onOpen, so the dismissal mark
 * and the open state stay with the caller.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Returns null for an empty list, or when every message is at or below dismissedThroughId or has
 * sender_role equal to myRole. Example: ids 3 (other), 5 (mine) and 4 (other) with
 * dismissedThroughId 3 give message 4. A message counts as newer only by having a larger id.
 */
fun latestIncomingTripMessage(
    messages: List<ChatMessage>,
    myRole: String,
    unread: Boolean,
    dismissedThroughId: Int,
    chatOpen: Boolean
): ChatMessage? =
    if (!unread || chatOpen) null
    else messages.asSequence()
        .filter { it.id > dismissedThroughId && it.sender_role != myRole }
        .maxByOrNull { it.id }

/**
 * Banner for one incoming message. Dismiss and open are left to the caller.
 */
@Composable
fun IncomingTripMessageCard(
    senderLabel: String,
    message: ChatMessage,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    previewText: Boolean = true
) {
    // The outer card fills the given width, with 20dp rounded corners, a light blue 1dp border and
    // a shadow.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 5.dp,
        border = BorderStroke(1.dp, Color(0xFFB6CAFF))
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // The header row holds the icon badge, then the title stretched over the remaining
            // width, then the close button.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = CircleShape,
                    color = PassengerDesign.blue,
                    modifier = Modifier.size(40.dp)
                ) {
                    // This icon has a null contentDescription, so screen readers skip it as
                    // decorative.
                    Icon(
                        Icons.Outlined.Chat,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.padding(9.dp)
                    )
                }
                Spacer(Modifier.width(10.dp))
                // weight(1f) lets the title shrink so the close button keeps its full 48dp. A long
                // senderLabel is cut off after two lines rather than pushing the button out.
                Text(
                    "پیام جدید از $senderLabel",
                    modifier = Modifier.weight(1f),
                    color = PassengerDesign.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2
                )
                // The 48dp size gives a full touch target. A tap only calls onDismiss; the card
                // never hides itself.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(
                        Icons.Outlined.Close,
                        "بستن",
                        tint = PassengerDesign.blue
                    )
                }
            }
            // With previewText false, the card shows only the header and the open button.
            if (previewText) {
                Text(
                    message.text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    color = PassengerDesign.ink,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // Alignment.End follows layout direction, so the button sits at the trailing edge in
            // both left-to-right and right-to-left layouts.
            Button(
                onClick = onOpen,
                modifier = Modifier
                    .align(Alignment.End)
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PassengerDesign.blue
                )
            ) { Text("باز کردن گفت‌وگو") }
        }
    }
}

/*
 * Shows a full-screen chat dialog for one trip. It fetches the trip's message history from
 * Repositories.trips with token and tripId and combines it with the live messages list through
 * mergeChatMessages. Sending goes through onSend and is then tracked by pendingText and waiting.
 * The text stays in the field until a new message of mine with the same text shows up in the
 * merged list, or a 12-second timeout shows a notice. ChatMessageRow draws each bubble, and
 * chatClock supplies its time label.
 */
package ir.pelnenex.taxi

import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// گفتگوی سفر: تاریخچه با token و tripId واکشی و با پیام‌های رسیده ادغام می‌شود.
@Composable
fun ChatScreen(
    accent: Color, accentTint: Color,
    myRole: String, otherPartyName: String, messages: List<ChatMessage>,
    onSend: (String) -> Boolean, onDismiss: () -> Unit,
    background: Color, surfaceColor: Color, textColor: Color, textMutedColor: Color,
    token: String, tripId: Int
) {
    // History, its loading and error flags and the retry counter are keyed on token and tripId, so
    // a different trip starts from an empty, loading state.
    var history by remember(token, tripId) { mutableStateOf<List<ChatMessage>>(emptyList()) }
    var historyLoading by remember(token, tripId) { mutableStateOf(true) }
    var historyError by remember(token, tripId) { mutableStateOf<String?>(null) }
    // Each press of the retry button increments this counter, which is a key of the fetch effect
    // below and so makes it run again.
    var retry by remember(token, tripId) { mutableStateOf(0) }
    // The draft and the send-tracking state below are remembered without keys, so they survive a
    // change of token or tripId.
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    var pendingText by remember { mutableStateOf<String?>(null) }
    var waiting by remember { mutableStateOf(false) }
    var sendNotice by remember { mutableStateOf<String?>(null) }
    // Holds the ids shown at the moment of sending, so that only a message that appears after the
    // send can confirm it.
    var beforeIds by remember { mutableStateOf(emptySet<Int>()) }
    // Recomputed on every recomposition from the fetched history and the live messages passed in.
    val displayed = mergeChatMessages(history, messages)
    @Suppress("UNUSED_VALUE", "AssignedValueIsNeverRead")
    LaunchedEffect(token, tripId, retry) {
        historyLoading = true; historyError = null
        // Cancellation is rethrown so that leaving the screen or switching trip does not show an
        // error message.
        try {
            val response = Repositories.trips.getTripMessages(token, tripId)
            val body = response.body()
            // A failed response or an empty body sets an error but keeps any history already
            // loaded.
            if (response.isSuccessful && body != null) history = body
            else historyError = "دریافت پیام‌ها ممکن نشد؛ دوباره تلاش کنید."
        } catch (e: CancellationException) { throw e } catch (_: Exception) {
            historyError = "ارتباط برقرار نشد؛ دوباره تلاش کنید."
        } finally { historyLoading = false }
    }
    // Checks after every change of the merged list or of the pending text whether the sent message
    // has arrived.
    LaunchedEffect(displayed, pendingText) {
        val text = pendingText ?: return@LaunchedEffect
        // For example, if beforeIds is {1, 2, 3}, an older message 2 of mine with the same text
        // does not count, but a new message 4 does. Only positive ids are accepted.
        if (displayed.any { it.sender_role == myRole && it.text == text && it.id > 0 && it.id !in beforeIds }) {
            // فقط اگر هنوز همان پیام در input باشد پاک می‌شود؛ ورودی جدید تایپ‌شده نباید حذف شود.
            if (input.trim() == text) input = ""
            // The pending text is cleared here as well, so this effect does nothing until the next
            // send.
            pendingText = null; waiting = false; sendNotice = null
        }
    }
    // Keyed on waiting, so a confirmation that sets waiting to false cancels the running delay
    // before the timeout notice can overwrite anything.
    LaunchedEffect(waiting, pendingText) {
        if (waiting) {
            delay(12_000)
            // pendingText is kept after the timeout, so a confirmation that arrives later still
            // clears the field and the notice.
            waiting = false
            sendNotice = "تأیید ارسال نرسید؛ متن حفظ شد. قبل از ارسال دوباره، پیام‌های گفتگو را بررسی کنید"
        }
    }
    // Called by both the send button and the keyboard's Send action, and ignored while an earlier
    // send is still waiting.
    fun sendInput() {
        val text = input.trim()
        if (text.isEmpty() || waiting) return
        // The snapshot is taken before onSend, so a reply that the call produces at once still
        // counts as new.
        beforeIds = displayed.map { it.id }.toSet()
        // A true result only starts waiting. The field is cleared later by the confirmation
        // effect, and a false result leaves the text in place for another try.
        if (onSend(text)) { pendingText = text; waiting = true; sendNotice = "در انتظار تأیید ارسال…" }
        else { sendNotice = "ارسال نشد؛ متن حفظ شد. اتصال را بررسی و دوباره ارسال کنید" }
    }
    // پنجرهٔ تمام‌صفحه؛ فاصله از نوارهای سیستم و صفحه‌کلید در خود محتوا اعمال می‌شود.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val dialogView = LocalView.current
        // تا وقتی گفتگو باز است پنجره با صفحه‌کلید تغییر اندازه می‌دهد.
        DisposableEffect(dialogView) {
            // If the parent view is not a dialog window provider, the soft input mode is left
            // unchanged.
            val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
            val previousSoftInputMode = dialogWindow?.attributes?.softInputMode
            dialogWindow?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // Puts back the mode that was read before the change when the dialog leaves
            // composition.
            onDispose { dialogWindow?.let { window -> previousSoftInputMode?.let(window::setSoftInputMode) } }
        }
        // The keyboard's bottom inset in pixels is read here so that opening or closing the
        // keyboard re-runs the scroll effect.
        val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
        // با پیام تازه یا باز شدن صفحه‌کلید، به آخرین پیام برو.
        LaunchedEffect(displayed.size, imeBottom) {
            // Guarded because lastIndex is -1 for an empty list.
            if (displayed.isNotEmpty()) listState.animateScrollToItem(displayed.lastIndex)
        }
        Column(
            Modifier.fillMaxSize().background(background)
                .imePadding(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // نوار بالا
            Surface(color = surfaceColor, shadowElevation = 2.dp) {
                Row(
                    Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت", tint = textColor)
                    }
                    Box(
                        Modifier.size(38.dp).clip(CircleShape).background(accentTint),
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(20.dp), tint = accent) }
                    Spacer(Modifier.width(10.dp))
                    Text(otherPartyName, color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            // A thin bar under the top bar while the history request is running.
            if (historyLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = accent)
            // The retry button is disabled while a fetch is in progress, so the counter cannot
            // restart a request that is still running.
            historyError?.let { error -> Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f)); TextButton(onClick = { retry += 1 }, enabled = !historyLoading) { ChatRetryLabel() } } }

            // فضای پیام‌ها
            if (displayed.isEmpty()) {
                // The placeholder text prefers loading, then error, then the plain empty state.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        if (historyLoading) "در حال دریافت پیام‌ها…" else if (historyError != null) "پیام‌ها دریافت نشدند" else "هنوز پیامی رد و بدل نشده",
                        color = textMutedColor,
                        fontSize = 13.5.sp
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(), state = listState,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)
                ) {
                    // Keys are message ids, so ids in the merged list must be unique, because
                    // LazyColumn does not accept duplicate keys.
                    itemsIndexed(displayed, key = { _, m -> m.id }) { idx, _ ->
                        ChatMessageRow(displayed, idx, myRole, accent, surfaceColor, textColor, textMutedColor)
                    }
                }
            }

            // ردیف ورودی با صفحه‌کلید جابه‌جا می‌شود.

            sendNotice?.let { notice -> Text(notice, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), color = textMutedColor, fontSize = 12.sp) }

            // نوار ورودی متن ثابت
            Surface(color = surfaceColor, shadowElevation = 6.dp) {
                // Agrees with the empty check in sendInput, because a blank input trims to an
                // empty string.
                val canSend = input.isNotBlank()
                Row(
                    modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Any edit that would make the text longer than 500 characters is dropped,
                    // including a long paste, and the previous text stays.
                    OutlinedTextField(
                        value = input, onValueChange = { if (it.length <= 500) input = it }, modifier = Modifier.weight(1f),
                        placeholder = { ChatInputPlaceholder() },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { sendInput() }),
                        maxLines = 4,
                        shape = RoundedCornerShape(20.dp),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = accent)
                    )
                    Spacer(Modifier.width(8.dp))
                    // Disabled while waiting. The keyboard Send action still calls sendInput,
                    // which returns early in that case.
                    Surface(
                        onClick = { sendInput() }, modifier = Modifier.size(46.dp),
                        enabled = canSend && !waiting, shape = CircleShape,
                        color = if (canSend) accent else accentTint
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The icon uses white on the accent background when there is text to
                            // send, and the accent colour on the tint otherwise.
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "ارسال", modifier = Modifier.size(20.dp), tint = if (canSend) Color.White else accent)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One message bubble. My messages sit on the start side in the accent colour, the other party's
 * on the end side; a message from the same sender as the one before it gets a smaller gap.
 */
@Composable
fun ChatMessageRow(
    messages: List<ChatMessage>, index: Int, myRole: String,
    accent: Color, surfaceColor: Color, textColor: Color, textMutedColor: Color,
) {
    val message = messages[index]
    // Ownership is decided only by comparing the sender role with myRole, not by sender identity.
    val mine = message.sender_role == myRole
    // The first message has no previous one, so it always gets the larger gap.
    val sameSenderAsPrevious = index > 0 && messages[index - 1].sender_role == message.sender_role
    Row(
        Modifier.fillMaxWidth().padding(top = if (sameSenderAsPrevious) 3.dp else 10.dp),
        horizontalArrangement = if (mine) Arrangement.Start else Arrangement.End,
    ) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = if (mine) accent else surfaceColor,
            shadowElevation = if (mine) 0.dp else 1.dp,
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                Text(message.text, color = if (mine) Color.White else textColor, fontSize = 14.5.sp, lineHeight = 22.sp)
                // The time line is left out when chatClock cannot read a clock time.
                chatClock(message.created_at)?.let {
                    Text(it, color = if (mine) Color.White.copy(alpha = 0.75f) else textMutedColor, fontSize = 10.5.sp)
                }
            }
        }
    }
}

/** The hours and minutes of an ISO time, in Persian digits; null when the time has none. */
private fun chatClock(createdAt: String?): String? {
    // A null time returns null through the elvis operator. Text without a 'T' gives an empty
    // string, which fails the length check below. The part after 'T' is cut to five characters, so
    // "14:05:33" becomes "14:05".
    val time = createdAt?.substringAfter('T', "")?.take(5) ?: return null
    // Anything that is not five characters with a colon in the middle, such as "9:5", gives null
    // instead of a malformed time.
    return time.takeIf { it.length == 5 && it[2] == ':' }?.toPersianDigits()
}

/**
 * Placeholder shown inside the empty message field.
 */
@Composable
fun ChatInputPlaceholder() {
    Text("پیام خود را بنویسید…", fontSize = 14.sp)
}

/**
 * Label of the button next to a history error, which bumps the retry counter.
 */
@Composable
fun ChatRetryLabel() {
    Text("تلاش دوباره", fontWeight = FontWeight.Bold)
}

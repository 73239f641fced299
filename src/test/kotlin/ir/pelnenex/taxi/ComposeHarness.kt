package ir.pelnenex.taxi

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Drives Compose screens hosted by Robolectric through their semantics trees, in every window
 * (activity, dialogs, popups). The registry serves no Compose ui-test, so tests use this instead:
 * find a node by its text or content description, click it, type into a field, and pump the main
 * looper (frames and posted work) while background calls to the stub server finish.
 */
class ComposeHarness(private val timeoutMs: Long = 10_000) {

    init {
        rearmUiDispatcher()
    }

    /**
     * Robolectric empties the main looper between tests, but Compose's main-thread dispatcher lives
     * on in the JVM: a test that ended with work posted leaves its "already scheduled" flags set,
     * and no later test would see a recomposition. Clearing them and posting once re-arms it.
     */
    private fun rearmUiDispatcher() {
        val dispatcher = AndroidUiDispatcher.CurrentThread[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** Runs the main looper's due work and one frame, then lets background threads move on. */
    fun pump(frames: Int = 1) {
        repeat(frames) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            composeRoots().forEach { it.measureAndLayoutForTest() } // no draw pass here runs Compose's layout
            Thread.sleep(2)
        }
    }

    /** Advances the app's clock by [millis] (delays and countdowns), frame by frame. */
    fun advance(millis: Long) = pump((millis / 16).toInt() + 1)

    fun waitUntil(what: String = "condition", timeout: Long = timeoutMs, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            pump()
            if (condition()) return
            if (System.currentTimeMillis() > end) {
                throw AssertionError("Timed out waiting for $what; screen shows: ${texts()}")
            }
            Thread.sleep(10)
        }
    }

    /** Every semantics node of every Compose root now attached to a window, unmerged. */
    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        composeRoots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /** The texts, editable texts and content descriptions on screen, for asserts and messages. */
    fun texts(): List<String> = nodes().flatMap(::labels)

    fun has(text: String): Boolean = nodes().any { node -> labels(node).any { it.contains(text) } }

    fun find(text: String): SemanticsNode? = nodes().firstOrNull { node -> labels(node).any { it.contains(text) } }

    fun waitFor(text: String, timeout: Long = timeoutMs): SemanticsNode {
        waitUntil("'$text'", timeout) { has(text) }
        return find(text)!!
    }

    /** Clicks the nearest clickable node at or above the one showing [text]. */
    fun click(text: String, timeout: Long = timeoutMs) {
        waitUntil("clickable '$text'", timeout) { clickableFor(text) != null }
        val action = clickableFor(text)!!.config[SemanticsActions.OnClick].action!!
        check(action()) { "Click on '$text' was not handled" }
        pump()
    }

    /** Types [value] into the text field whose label, placeholder or current text contains [field]. */
    fun type(field: String, value: String) {
        waitUntil("field '$field'") { fieldFor(field) != null }
        val action = fieldFor(field)!!.config[SemanticsActions.SetText].action!!
        check(action(AnnotatedString(value))) { "Typing into '$field' was refused" }
        pump()
    }

    private fun clickableFor(text: String): SemanticsNode? {
        for (node in nodes().filter { n -> labels(n).any { it.contains(text) } }) {
            var current: SemanticsNode? = node
            while (current != null) {
                if (current.config.getOrNull(SemanticsActions.OnClick)?.action != null &&
                    current.config.getOrNull(SemanticsProperties.Disabled) == null
                ) return current
                current = current.parent
            }
        }
        return null
    }

    private fun fieldFor(field: String): SemanticsNode? = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsActions.SetText) != null &&
            (labels(node) + subtree(node).flatMap(::labels)).any { it.contains(field) }
    }

    private fun subtree(node: SemanticsNode): List<SemanticsNode> =
        node.children.flatMap { listOf(it) + subtree(it) }

    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    @Suppress("UNCHECKED_CAST")
    private fun composeRoots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        val windows = synchronized(instance!!) { ArrayList(field.get(instance) as List<View>) }
        val out = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest && view.isAttachedToWindow) out += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        windows.forEach(::walk)
        return out
    }
}

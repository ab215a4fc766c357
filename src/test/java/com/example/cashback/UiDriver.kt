package com.example.cashback

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Drives Compose screens under Robolectric through the public semantics API (no ui-test artifacts). */
object UiDriver {
    /** Runs the paused main looper for [ms] of virtual time, frame by frame, plus a little real time for IO threads. */
    fun settle(ms: Long = 300) {
        val main = shadowOf(Looper.getMainLooper())
        var left = ms
        // Robolectric draws nothing, and Compose lays out an invalidated view only when it draws: do that pass
        // after every frame (sheets animate towards anchors known only after layout, and spin without it)
        fun layout() {
            val roots = mutableListOf<ViewRootForTest>()
            windowRoots().forEach { composeRoots(it, roots) }
            roots.forEach { it.measureAndLayoutForTest() }
        }
        while (left > 0) { main.idleFor(Duration.ofMillis(16)); layout(); left -= 16 }
        main.idle()
        layout()
    }

    /** Settles until [condition] holds, failing after [timeoutMs] of real time with the texts on screen. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle(48)
            if (runCatching(condition).getOrDefault(false)) return
            if (System.currentTimeMillis() > deadline) error("timed out waiting for $what; visible texts: ${texts()}")
            Thread.sleep(20)
        }
    }

    private fun windowRoots(): List<View> {
        val g = WindowManagerGlobal.getInstance()
        return g.viewRootNames.mapNotNull { g.getRootView(it) }
    }

    private fun composeRoots(v: View, out: MutableList<ViewRootForTest>) {
        if (v is ViewRootForTest) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoots(v.getChildAt(i), out)
    }

    /** Every semantics node of every window, merged (buttons hold their texts) or unmerged. */
    fun nodes(merged: Boolean = true): List<SemanticsNode> {
        val roots = mutableListOf<ViewRootForTest>()
        windowRoots().forEach { composeRoots(it, roots) }
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots.forEach { walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun SemanticsNode.tag(): String? = config.getOrNull(SemanticsProperties.TestTag)

    fun texts(): List<String> = nodes(merged = false).flatMap { it.texts() }

    fun hasText(t: String, substring: Boolean = false) =
        texts().any { if (substring) it.contains(t) else it == t }

    fun hasTag(tag: String) = nodes(merged = false).any { it.tag() == tag }

    fun node(tag: String): SemanticsNode =
        nodes(merged = false).firstOrNull { it.tag() == tag } ?: error("no node tagged '$tag'; visible texts: ${texts()}")

    private fun clickable(n: SemanticsNode?): SemanticsNode? {
        var cur = n
        while (cur != null) {
            if (cur.config.getOrNull(SemanticsActions.OnClick) != null) return cur
            cur = cur.parent
        }
        return null
    }

    /** Clicks the node showing [text] (or its nearest clickable ancestor). */
    fun click(text: String, substring: Boolean = false) {
        val hit = nodes(merged = false).filter { n -> n.texts().any { if (substring) it.contains(text) else it == text } }
            .firstNotNullOfOrNull(::clickable) ?: error("no clickable node with text '$text'; visible texts: ${texts()}")
        hit.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Clicks the node tagged [tag] (or its nearest clickable ancestor). */
    fun clickTag(tag: String) {
        val hit = clickable(node(tag)) ?: error("node '$tag' is not clickable")
        hit.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types [text] into the text field tagged [tag] (the tag may sit on the field or around it). */
    fun setText(tag: String, text: String) {
        val root = node(tag)
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsActions.SetText) != null) n else n.children.firstNotNullOfOrNull(::find)
        val field = find(root) ?: error("no text field under '$tag'")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** Draws every window (activity + dialogs/sheets) into one PNG, the way a person sees the screen. */
    fun screenshot(file: File): Bitmap {
        val roots = windowRoots()
        val base = roots.first()
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        val screen = android.graphics.Rect(0, 0, base.width, base.height)
        for (r in roots) {
            val lp = r.layoutParams as? android.view.WindowManager.LayoutParams
            val frame = android.graphics.Rect()
            if (r === base || lp == null) frame.set(0, 0, r.width, r.height)
            else android.view.Gravity.apply(lp.gravity, r.width, r.height, screen, lp.x, lp.y, frame)
            if (r !== base && lp != null && (lp.flags and android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                c.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            c.save(); c.translate(frame.left.toFloat(), frame.top.toFloat()); r.draw(c); c.restore()
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bmp
    }
}

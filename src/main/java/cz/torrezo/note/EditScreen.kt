package cz.torrezo.note

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

// Note text editor with a line-number gutter and link highlighting.
@Composable
private fun Body(
    value: TextFieldValue,
    onChange: (TextFieldValue) -> Unit,
    meta: NoteMeta,
    style: TextStyle,
    requester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val c = LocalNoteColors.current
    val context = LocalContext.current
    val density = LocalDensity.current

    // Opens a link in an external app; failures are ignored.
    fun open(url: String) {
        runCatching {
            // The new-task flag lets this start from a context that may not be an activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    val text = value.text
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Tap handling runs under pointerInput(Unit), which is never restarted, so it reads links and
    // layout through these updated states to see the latest values.
    val links = remember(text) { findLinks(text) }
    val linksState = rememberUpdatedState(links)
    val layoutState = rememberUpdatedState(layout)
    val transform = remember(c.accent) { LinkTransformation(c.accent) }
    val vScroll = rememberScrollState()
    val hScroll = rememberScrollState()
    val measurer = rememberTextMeasurer()
    val numStyle = remember(style, c.muted) {
        style.copy(color = c.muted, fontFeatureSettings = "tnum")
    }
    val lines = text.count { it == '\n' } + 1
    // Gutter width covers at least two digits; 150 lines gives 3 digits, measured as "888".
    val digits = lines.toString().length.coerceAtLeast(2)
    val numWidth = remember(digits, numStyle) {
        with(density) { measurer.measure("8".repeat(digits), numStyle).size.width.toDp() }
    }
    val gutter = if (meta.lineNumbers) 12.dp + numWidth else 0.dp
    // Per-line number layouts, reused across redraws.
    val labels = remember(numStyle) { HashMap<Int, TextLayoutResult>() }
    BoxWithConstraints(modifier.fillMaxSize()) {
        val contentH = maxHeight - 16.dp
        val viewH = constraints.maxHeight
        // Line numbers are drawn in the gutter behind the scrolling box, only for lines near
        // the visible area; their layouts are taken from the cache.
        val numbersDraw: DrawScope.() -> Unit = draw@{
            if (!meta.lineNumbers) return@draw
            val tl = layout ?: return@draw
            // Uses the laid-out text so newline offsets match the layout's own offsets.
            val lineText = tl.layoutInput.text.text
            val numRight = numWidth.toPx()
            // Falls back to 24dp when the line height is not given in sp.
            val lineSp = if (style.lineHeight.isSp) style.lineHeight.toPx() else 24.dp.toPx()
            // Starts two lines above the scroll position so a line whose top has just scrolled off
            // still gets its number.
            val top = vScroll.value - 2 * lineSp
            val bottom = vScroll.value + viewH
            var ln = 1
            var i = 0
            while (true) {
                val y = tl.getLineTop(tl.getLineForOffset(i))
                if (y > bottom) break
                if (y >= top) {
                    val n = labels.getOrPut(ln) { measurer.measure(ln.toString(), numStyle) }
                    // Right-aligned at the measured width, leaving the 12dp gutter margin to the
                    // right.
                    drawText(n, topLeft = Offset(numRight - n.size.width, y))
                }
                val next = lineText.indexOf('\n', i)
                if (next < 0) break
                i = next + 1
                ln++
            }
        }
        // drawBehind sits between the two paddings, so numbers draw after the 20dp padding but
        // inside the gutter. Inside verticalScroll, y is in content coordinates, hence the
        // comparison with vScroll.value.
        Box(
            Modifier.fillMaxSize().verticalScroll(vScroll).padding(start = 20.dp, end = 20.dp, bottom = 16.dp)
                .drawBehind(numbersDraw).padding(start = gutter)
        ) {
            BoxWithConstraints {
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier
                        .widthIn(min = maxWidth)
                        .heightIn(min = contentH)
                        .horizontalScroll(hScroll)
                        .focusRequester(requester)
                        .pointerInput(Unit) {
                            // a tap on a link opens it
                            detectTapGestures { pos ->
                                val tl = layoutState.value ?: return@detectTapGestures
                                val offset = tl.getOffsetForPosition(pos)
                                // Links are range and URL pairs; the first range holding the
                                // tapped offset wins.
                                linksState.value.firstOrNull { offset in it.first }?.let { open(it.second) }
                            }
                        },
                    textStyle = style,
                    cursorBrush = SolidColor(c.accent),
                    visualTransformation = transform,
                    onTextLayout = { layout = it },
                )
            }
        }
    }
}

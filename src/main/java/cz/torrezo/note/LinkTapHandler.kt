package cz.torrezo.note

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp

/** Opens a link when its text is tapped. */
internal class LinkTapHandler(
    private val layoutNow: State<TextLayoutResult?>,
    private val linksNow: State<List<Pair<IntRange, String>>>,
    private val context: Context,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.awaitEachGesture {
            awaitLinkTap(layoutNow, linksNow, context)
        }
    }
}

private suspend fun AwaitPointerEventScope.awaitLinkTap(
    layoutNow: State<TextLayoutResult?>,
    linksNow: State<List<Pair<IntRange, String>>>,
    context: Context,
) {
    // Listening in the Initial pass sees the press before the text field below, so a link tap can
    // be taken before the field moves the cursor.
    val down = awaitFirstDown(pass = PointerEventPass.Initial)
    // No layout yet means offsets cannot be mapped, so the press passes through untouched.
    val layout = layoutNow.value ?: return
    val offset = layout.getOffsetForPosition(down.position)
    val link = linksNow.value.firstOrNull { offset in it.first } ?: return
    // Clamps the hit offset to a valid character index so getBoundingBox is never asked for a
    // position past the last character, e.g. an offset of 10 in 10 characters becomes 9.
    val safeOffset = offset.coerceAtMost(layout.layoutInput.text.length - 1).coerceAtLeast(0)
    // Small tolerance around the character's box so taps just beside a link still hit it
    val box = layout.getBoundingBox(safeOffset).inflate(4.dp.toPx())
    if (!box.contains(down.position)) return
    // Consuming only after the box check leaves taps on plain text for the field to handle
    // normally.
    down.consume()
    val up = waitForUpOrCancellation(PointerEventPass.Initial)
    // A null result means the gesture was cancelled; a release farther than touch slop from the
    // press counts as a drag, so no link opens.
    if (up != null && (up.position - down.position).getDistance() <= viewConfiguration.touchSlop) {
        up.consume()
        open(context, link.second)
    }
}

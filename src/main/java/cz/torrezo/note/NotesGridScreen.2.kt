package cz.torrezo.note

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Text tile: a bold title line (if any) above the note preview, on the tile colour.
@Composable
private fun TextTile(note: Note, q: String, settings: Settings, colorIndex: Int) {
    val colors = LocalNoteColors.current
    // A colorIndex outside tileColours, including a negative one, falls back to the default tile
    // colour.
    val bg = colors.tileColours.getOrElse(colorIndex) { colors.tile }
    val title = titleOf(q, note.displayName)
    val preview = note.preview
    val annotated = buildAnnotatedString {
        // With no title there is no bold line and no leading newline, so the preview starts on the
        // first row.
        if (title.isNotEmpty()) {
            withStyle(SpanStyle(color = colors.textStrong, fontWeight = FontWeight.SemiBold)) { append(title) }
            append('\n')
        }
        append(preview)
    }
    // clipToBounds comes before padding, so overflowing text may run into the right padding and is
    // cut only at the tile's outer edge.
    Box(
        Modifier
            .fillMaxSize()
            .background(bg)
            .clipToBounds()
            .padding(horizontal = 8.dp, vertical = 7.dp)
    ) {
        // Without soft wrap, each note line stays on one row and is cut at the tile edge. maxLines
        // caps the text at 12 rows. Line height is 1.25 times the preview size, so 14 sp gives
        // 17.5 sp.
        Text(
            annotated,
            style = noteText(
                size = settings.previewSp.sp,
                color = colors.textPreview,
                lineHeight = (settings.previewSp * 1.25f).sp,
                mono = settings.monospace
            ),
            maxLines = 12,
            overflow = TextOverflow.Clip,
            softWrap = false
        )
    }
}

@Composable
private fun IconTile(
    icon: ImageVector,
    label: String,
    size: Dp,
    iconBox: Dp,
    titleStrong: String,
    count: String,
) {
    val colors = LocalNoteColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon's bottom is shrunk by iconBox before it is sized.
        val iconMod = Modifier.shrinkBottom(iconBox).size(size)
        Icon(icon, contentDescription = label, modifier = iconMod, tint = colors.iconSoft)
        // The title is kept to one centred line and ends with an ellipsis when too long.
        Text(titleStrong, style = noteText(12.sp, color = colors.textStrong, weight = FontWeight.SemiBold),
            textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(count, style = noteText(11.sp, color = colors.muted, center = true), maxLines = 1)
    }
}

package cz.torrezo.note

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A dashed-border placeholder square with an icon, a label and an optional subtitle, followed by a spacer. */
@Composable
private fun DashedCell(vector: ImageVector, label: String, subtitle: String, onClick: () -> Unit,) {
    val c = LocalNoteColors.current
    Column {
        // The border is drawn before the padding is applied, so it traces the full square while
        // only the content is inset. aspectRatio(1f) makes the height equal the filled width.
        Column(Modifier.fillMaxWidth().aspectRatio(1f).clickable(onClick = onClick,)
            .drawWithContent {
                // Content is drawn first so the border paints over it.
                drawContent()
                // The inset is half the 1.5dp stroke width. A stroke is centred on the path, so
                // this keeps the whole dashed line inside the cell instead of clipping its outer
                // half.
                val inset = 0.75.dp.toPx()
                drawRect(color = c.outline, topLeft = Offset(inset, inset),
                    size = androidx.compose.ui.geometry.Size(
                        size.width - 2 * inset, size.height - 2 * inset
                    ),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(6.dp.toPx(), 5.dp.toPx())
                        )
                    )
                )
            }
            .padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                vector, contentDescription = null,
                modifier = Modifier.size(28.dp), tint = c.iconSoft,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                label, style = noteText(12.sp, FontWeight.SemiBold, c.textStrong),
                textAlign = TextAlign.Center, maxLines = 1,
            )
            // An empty subtitle adds no line, so the icon and label are centred alone.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, style = noteText(11.sp, color = c.muted), maxLines = 1)
            }
        }
        // This spacer sits outside the clickable square, so the gap doesn't respond to taps.
        Spacer(Modifier.height(TimeLine))
    }
}

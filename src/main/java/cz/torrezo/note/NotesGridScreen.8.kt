package cz.torrezo.note

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This part of the screen file holds the bottom action dock and the single cell
// that each action in it is drawn with.

@Composable
private fun ActionDock(
    inTrash: Boolean,
    renameable: Boolean,
    colourable: Boolean,
    onSelectAll: () -> Unit,
    onRename: () -> Unit,
    onColour: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
) {
    DockSurface(72.dp, 28.dp, PaddingValues(6.dp)) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ActionCell(
                icon = NoteIcons.selectAll, label = "Select all", onClick = onSelectAll,
            )
            // Rename wins over Colour when both apply. When neither applies, a disabled Copy cell
            // still fills the slot, so the row always has four equal-width cells.
            if (renameable) {
                ActionCell(
                    icon = NoteIcons.rename, label = "Rename", onClick = onRename,
                )
            } else if (colourable) {
                ActionCell(
                    icon = NoteIcons.palette, label = "Colour", onClick = onColour,
                )
            } else {
                ActionCell(
                    icon = NoteIcons.copy, label = "Copy", onClick = {}, enabled = false,
                )
            }
            // Inside the trash the same move callback is labelled as a restore.
            ActionCell(
                icon = NoteIcons.moveToFolder,
                label = if (inTrash) "Restore to…" else "Move to…",
                onClick = onMove,
            )
            ActionCell(
                icon = NoteIcons.delete, label = "Delete", onClick = onDelete,
                danger = true,
            )
        }
    }
}

/**
 * Declared on RowScope so each cell can take an equal weight of the dock row.
 */
@Composable
private fun RowScope.ActionCell(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    val c = LocalNoteColors.current
    // Icon and label share one tint. A disabled cell is dimmed to 40% alpha rather than hidden, so
    // the layout does not shift.
    val tint = (if (danger) c.dangerFg else c.text).copy(alpha = if (enabled) 1f else 0.4f)
    // Clipping comes before the danger background and the click handler, so both the fill and the
    // press ripple follow the rounded corners.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clip(RoundedCornerShape(22.dp))
            .then(if (danger) Modifier.background(c.dangerBg) else Modifier)
            .clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No content description is set because the label text below names the action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.height(4.dp))
        Text(
            text = label,
            maxLines = 1,
            style = noteText(12.sp, FontWeight.Medium, color = tint),
        )
    }
}

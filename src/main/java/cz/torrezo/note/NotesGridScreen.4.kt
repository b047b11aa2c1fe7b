package cz.torrezo.note

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun UndoBar(count: Int, onUndo: () -> Unit, onDismiss: () -> Unit) {
  val colors = LocalNoteColors.current
  DockSurface(52.dp, 26.dp, PaddingValues(start = 18.dp, end = 4.dp)) {
    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
      // Weight gives the message only the width left after Undo and Dismiss, so those controls
      // keep their size and long counts get ellipsized on one line.
      Text(
        text = "Moved ${countOf(count, "item")} to the trash",
        style = noteText(13.sp, color = colors.text, tabular = true),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f),
      )
      // Clip comes before clickable so the ripple stays inside the pill, since a 22.dp radius on
      // the 44.dp height fully rounds the ends. The padding sits after clickable, so it still
      // counts as tap area.
      Row(
        modifier =
          Modifier.height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .clickable(onClick = onUndo)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        // No content description, because the "Undo" text beside it already labels the control.
        Icon(NoteIcons.undo, null, modifier = Modifier.size(16.dp), tint = colors.accent)
        Text(
          "Undo",
          style = noteText(14.sp, weight = FontWeight.SemiBold, color = colors.accent),
        )
      }
      // Matches the 44.dp Undo height so both touch targets line up.
      NoteIconButton(
        icon = NoteIcons.close,
        contentDescription = "Dismiss",
        size = 44.dp,
        tint = colors.muted,
        onClick = onDismiss,
      )
    }
  }
}

@Composable
private fun SelectionBadge(selected: Boolean, modifier: Modifier) {
  val colors = LocalNoteColors.current
  Box(
    modifier = modifier
      .size(22.dp)
      .then(
        if (selected) {
          Modifier.background(colors.accent, CircleShape)
        } else {
          Modifier
            .background(colors.bg, CircleShape)
            .border(1.5.dp, colors.muted, CircleShape)
        },
      ),
    contentAlignment = Alignment.Center,
  ) {
    // The unselected badge stays an empty outlined circle. Only the selected state gets the check.
    if (selected) {
      Icon(
        NoteIcons.checkBadge,
        "Selected",
        modifier = Modifier.size(14.dp),
        tint = colors.onAccent,
      )
    }
  }
}

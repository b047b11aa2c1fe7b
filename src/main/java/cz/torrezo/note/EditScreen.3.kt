package cz.torrezo.note

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Row composables of the edit screen: an icon-and-label row that acts as a
// tappable item, and a lock toggle that shows its state and can be disabled.

@Composable
private fun InsertRow(icon: ImageVector, label: String, sub: String, onClick: () -> Unit) {
    val c = LocalNoteColors.current
    // Padding follows clickable, so the padded edges still respond to taps.
    Row(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label beside the icon already names the row.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = c.text)
        // The label takes the leftover width, which pushes the one-line hint to the end.
        Text(label, modifier = Modifier.weight(1f), style = noteText(fontSize = 15.sp, color = c.text))
        Text(sub, maxLines = 1, style = noteText(fontSize = 13.sp, color = c.muted, italic = true))
    }
}

@Composable
private fun EncryptToggle(locked: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val c = LocalNoteColors.current
    val shape = RoundedCornerShape(22.dp)
    val alpha = if (enabled) 1f else 0.4f
    val fg = (if (locked) c.accent else c.text).copy(alpha = alpha)
    // Clip comes before clickable so the press ripple stays inside the rounded shape. Disabled
    // also blocks taps, not just dimming.
    val modifier = Modifier.height(44.dp).clip(shape).then(
        if (locked) Modifier.background(c.accentTint.copy(alpha = c.accentTint.alpha * alpha))
        else Modifier.border(1.dp, c.outline.copy(alpha = alpha), shape),
    ).clickable(enabled = enabled, onClick = onClick)

    Row(
        modifier = modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spoken description names the action a tap performs, while the visible text names the
        // current state.
        Icon(
            if (locked) NoteIcons.lock else NoteIcons.lockOpen,
            contentDescription = if (locked) "Decrypt" else "Encrypt",
            modifier = Modifier.size(16.dp),
            tint = fg,
        )
        Text(
            if (locked) "Encrypted" else "Encrypt",
            style = noteText(fontSize = 13.sp, fontWeight = FontWeight.Medium, color = fg),
        )
    }
}

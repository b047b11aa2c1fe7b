package cz.torrezo.note

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom sheet asking the user to confirm an action, with a destructive confirm button.
@Composable
private fun ConfirmSheet(
    title: String,
    body: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalNoteColors.current
    NoteSheet(onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
            SheetTitle(title)
            // The body uses the preview text colour from LocalNoteColors.
            Text(body, style = noteText(fontSize = 14.sp, color = colors.textPreview, lineHeight = 20.sp))
            // The same onDismiss goes to NoteSheet and to these buttons, so cancelling and closing
            // the sheet end the same way; confirmDestructive marks only the confirm button.
            SheetButtons(confirm, onConfirm, onDismiss, confirmDestructive = true)
        }
    }
}

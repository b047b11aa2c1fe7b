package cz.torrezo.note

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the sheet for entering a name with its title, hint, field and buttons.
@Composable
private fun NameSheet(
    title: String,
    hint: String,
    value: String,
    onValueChange: (String) -> Unit,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    NoteSheet(onDismiss) {
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Column {
                SheetTitle(text = title)
                // The hint is held to one line with an ellipsis, keeping the header's height fixed
                // for long hints.
                Text(
                    text = hint,
                    style = noteText(size = 13.sp, color = LocalNoteColors.current.muted),
                    modifier = Modifier.padding(top = 4.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Column {
                FieldLabel(text = "Name", modifier = Modifier.padding(bottom = 8.dp))
                NoteField(value = value, onValueChange = onValueChange, placeholder = "name")
            }
            // Confirm stays disabled while the name is empty or only whitespace, so onConfirm is
            // not reachable through it for a blank value. The secondary button reuses onDismiss,
            // acting like closing the sheet.
            SheetButtons(
                primary = confirm,
                onPrimary = onConfirm,
                onSecondary = onDismiss,
                primaryEnabled = value.isNotBlank(),
            )
        }
    }
}

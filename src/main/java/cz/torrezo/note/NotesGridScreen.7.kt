package cz.torrezo.note

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier
) {
    val colors = LocalNoteColors.current
    // Corner radius 22dp is half the 44dp height, giving a pill shape. End padding drops to 0dp
    // while the clear button shows, since that 44dp button fills the end of the row.
    Row(
        modifier = modifier
            .height(44.dp)
            .background(colors.dockField, RoundedCornerShape(22.dp))
            .padding(start = 12.dp, end = if (query.isNotEmpty()) 0.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = NoteIcons.search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.muted
        )
        Spacer(modifier = Modifier.width(8.dp))
        // weight(1f) lets the field take the space left between the icon and the optional clear
        // button.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            textStyle = noteText(15.sp, color = colors.text),
            cursorBrush = SolidColor(colors.accent),
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { focus -> onFocusChange(focus.isFocused) },
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder sits under innerTextField in the same Box and shows only
                    // while the query is empty.
                    if (query.isEmpty()) {
                        Text("Search notes", style = noteText(15.sp, color = colors.muted))
                    }
                    innerTextField()
                }
            }
        )
        // Clearing goes through onQueryChange(""), so once the caller's state empties the query,
        // the button disappears and the end padding returns to 12dp.
        if (query.isNotEmpty()) {
            NoteIconButton(NoteIcons.close, "Clear search", { onQueryChange("") }, size = 44.dp, tint = colors.muted)
        }
    }
}

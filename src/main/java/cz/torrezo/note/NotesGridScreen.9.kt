package cz.torrezo.note

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Optional header item, followed by one item per collection keyed by its URI.
private fun LazyListScope.collectionItems(
    selected: Boolean,
    list: List<Collection>,
    parent: String,
    count: Int,
    collection: Collection,
    onClick: (Collection) -> Unit
) {
    if (selected) {
        // Lazy list keys must be unique, so no collection URI may produce the same string as this
        // header key.
        item(key = "") {
            collectionHeader(parent, count, collection, onClick)
        }
    }
    // Keying by URI keeps each row's state attached to its collection when the list changes; two
    // collections with the same URI would break the uniqueness rule for keys.
    items(
        items = list,
        key = { it.uri.toString() }
    ) { entry ->
        collectionItem(list, collection, onClick, entry)
    }
}

@Composable
private fun CollectionRow(
    parent: String,
    name: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = LocalNoteColors.current
    // Modifier order matters: clip comes before background and clickable so both the tint and the
    // ripple follow the rounded corners, and padding comes last so the whole row stays tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .then(
                if (selected) {
                    Modifier.background(colors.accentTint)
                } else {
                    Modifier
                }
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = NoteIcons.folder,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (selected) colors.accent else colors.muted
        )
        // The weight lets the name take the leftover width and ellipsize, so the count always
        // stays visible.
        Text(
            text = buildAnnotatedString {
                // A parent "Work" and name "Ideas" show as "Work/Ideas" with the prefix muted; an
                // empty parent shows the name alone.
                if (parent.isNotEmpty()) {
                    withStyle(SpanStyle(color = colors.muted)) { append(parent + "/") }
                }
                append(name)
            },
            modifier = Modifier.weight(1f),
            style = noteText(fontSize = 15.sp, color = colors.text),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Tabular digits keep counts aligned from row to row.
        Text(
            text = count.toString(),
            style = noteText(fontSize = 13.sp, color = colors.muted, tabular = true)
        )
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.SheetAction(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    tint: Color = LocalNoteColors.current.text
) {
    val colors = LocalNoteColors.current
    // Each action takes an equal share of the row's width.
    Column(
        modifier = Modifier
            .weight(1f)
            .height(68.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(colors.sheetButton)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = tint
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = label,
            style = noteText(fontSize = 12.sp, fontWeight = FontWeight.Medium, color = colors.text),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

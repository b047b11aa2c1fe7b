package cz.torrezo.note

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The dock: collections menu button, search field, sort button and an optional new-note button.
@Composable
private fun Dock(
    query: String,
    onQuery: (String) -> Unit,
    onSearchFocus: (Boolean) -> Unit,
    sort: SortOrder,
    onSort: (SortOrder) -> Unit,
    onMenu: () -> Unit,
    onNew: (() -> Unit)?,
) {
    val colors = LocalNoteColors.current
    // Open state of the sort dropdown only. The collections menu is opened through onMenu and is
    // not tracked here.
    var menuOpen by remember { mutableStateOf(false) }
    // Swipe up on the Dock to open the collections menu.
    val threshold = with(LocalDensity.current) { 40.dp.toPx() }
    DockSurface(
        DockHeight,
        32.dp,
        PaddingValues(horizontal = 8.dp),
        Modifier.pointerInput(Unit) {
            // Summed vertical movement of the current drag in pixels. Upward movement is negative,
            // so a 50dp upward swipe ends at -50dp, passes the -40dp threshold and opens the menu.
            // The sum is reset at each drag start.
            var drag = 0f
            // The menu opens only in onDragEnd, so a cancelled drag never opens it, and a drag
            // back down before release is subtracted again.
            detectVerticalDragGestures(
                onDragStart = { drag = 0f },
                onDragEnd = { if (drag < -threshold) onMenu() },
                onVerticalDrag = { _, dy -> drag += dy },
            )
        },
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Collections menu button on the left of the search bar.
            NoteIconButton(NoteIcons.menu, "Collections", onMenu)
            // Weight 1 gives the search field all width left after the fixed-size buttons.
            SearchField(query, onQuery, onSearchFocus, Modifier.weight(1f))
            // Sort button with a small dropdown.
            Box {
                NoteIconButton(NoteIcons.sort, "Sort") { menuOpen = true }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                    containerColor = colors.sheet,
                ) {
                    // Items follow the declaration order of SortOrder. The current order is shown
                    // bold with a check mark.
                    SortOrder.entries.forEach { so ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    so.label,
                                    color = colors.textPrimary,
                                    fontWeight = if (so == sort) FontWeight.Bold else FontWeight.Normal,
                                )
                            },
                            leadingIcon = {
                                if (so == sort) {
                                    // No content description, because the bold item text already
                                    // names the selected order.
                                    Icon(NoteIcons.check, null, tint = colors.accent, modifier = Modifier.size(18.dp))
                                }
                            },
                            onClick = {
                                onSort(so)
                                menuOpen = false
                            },
                        )
                    }
                }
            }
            // Inline new-note button: a 22dp icon in a 48dp accent circle.
            if (onNew != null) {
                // Clipping comes before background and clickable, so both the fill and the touch
                // ripple stay within the circle.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(colors.accent)
                        .clickable { onNew() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(NoteIcons.plus, "New note", Modifier.size(22.dp), tint = colors.onAccent)
                }
            }
        }
    }
}


private val DockHeight = 64.dp

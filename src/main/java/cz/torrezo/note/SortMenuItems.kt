/*
 * Builds the dropdown content of the sort menu. Each item's text comes from SortMenuItemText, so
 * the current order shows highlighted.
 */
package cz.torrezo.note

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Sort menu: one item per sort order; picking one applies it and closes the menu.
internal class SortMenuItems(
    private val `$onSort`: (SortOrder) -> Unit,
    private val `$sort`: SortOrder,
    private val `$c`: NoteColors,
    private val `$sortMenu`: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Taken into locals so the remembered lambda keys on the callback and captures the menu
        // state itself, not this object.
        val onSort = `$onSort`
        val sortMenu = `$sortMenu`
        for (option in SortOrder.entries) {
            // The click lambda is remembered per callback and option, so it is rebuilt only when
            // either changes. The menu state is not a key; it is written only when the item is
            // clicked.
            DropdownMenuItem(
                text = SortMenuItemText(option, `$sort`, `$c`),
                onClick = remember(onSort, option) {
                    {
                        onSort(option)
                        sortMenu.value = false
                    }
                },
            )
        }
    }
}

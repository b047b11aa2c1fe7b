/*
 * Label of one sort menu item: the order's name with its first letter upper-cased, in 15 sp,
 * accent-coloured when it is the current sort.
 */
package cz.torrezo.note

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class SortMenuItemText(
    private val `$order`: (SortOrder),
    private val `$sort`: (SortOrder),
    private val `$c`: (NoteColors),
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            `$order`.label.replaceFirstChar { it.uppercase() },
            style = noteText(15.sp, color = if (`$order` == `$sort`) `$c`.accent else `$c`.text),
        )
    }
}

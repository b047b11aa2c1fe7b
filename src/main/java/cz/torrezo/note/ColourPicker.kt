package cz.torrezo.note

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sheet content for choosing the tile colour of the selected notes.
internal class ColourPicker(
    private val `$colours`: Set<Int>,
    private val `$vm`: NotesViewModel,
    private val `$c`: NoteColors,
    private val `$colourSheet`: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val vm = `$vm`
        val colourSheet = `$colourSheet`
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            SheetTitle("Tile colour")
            // Preselects a swatch only when all selected notes share exactly one colour; an empty
            // set or mixed colours yield null, so none is marked.
            ColourSwatches(
                `$colours`.singleOrNull(),
                remember(vm) {
                    { colour: Int ->
                        vm.colourSelected(colour)
                        // Closes the sheet only after the chosen colour has been passed to the
                        // view model.
                        colourSheet.value = false
                    }
                },
            )
            Text(
                "Only this app remembers the colour; the note files stay as they are.",
                style = noteText(12.sp, color = `$c`.muted, lineHeight = 16.sp),
            )
        }
    }
}

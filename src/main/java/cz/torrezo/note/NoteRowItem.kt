package cz.torrezo.note

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One clickable row of the picker list: title, optional path and date.
class NoteRowItem(
    private val items: List<NoteWidgetConfigActivity.Row>,
    private val onPick: (Uri) -> Unit,
    private val colors: NoteColors
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items.
        val row = items.get(index)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = { onPick(row.uri) })
                .padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the text column all width left after the date, so long titles
            // ellipsize and the date stays whole.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = row.title,
                    style = noteText(size = 15.sp, color = colors.text),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // With an empty path the row shows the title line only.
                if (row.path.isNotEmpty()) {
                    Text(
                        text = row.path,
                        style = noteText(size = 12.sp, color = colors.muted),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Keeps at least 12 dp between the text column and the date.
            Spacer(modifier = Modifier.padding(start = 12.dp))
            // The date has no line limit; the column gives up width instead.
            Text(
                text = tileDate(row.time),
                style = noteText(size = 12.sp, color = colors.muted, mono = true)
            )
        }
    }
}

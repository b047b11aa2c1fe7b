package cz.torrezo.note

import kotlinx.coroutines.CoroutineScope

// Loads the rows offered in the picker; any failure yields an empty list.
internal class LoadPickerRows(
    private val activity: NoteWidgetConfigActivity
) : suspend (CoroutineScope) -> List<NoteWidgetConfigActivity.Row> {
    override suspend fun invoke(scope: CoroutineScope): List<NoteWidgetConfigActivity.Row> {
        val repository = NoteWidget.repository(activity) ?: return emptyList()
        // Any exception from rows, cancellation included, becomes an empty list, so the picker
        // never receives an error.
        return runCatching { activity.rows(repository) }.getOrNull() ?: emptyList()
    }
}

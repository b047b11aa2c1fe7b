package cz.torrezo.note

import android.app.Application
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * Move [targets] into [to], each item from its own source folder. A move failure is logged
 * and skipped.
 */
internal class MoveSelected(
    private val targets: List<Pair<Doc, Uri>>,
    private val model: NotesViewModel,
    private val repo: NotesRepository,
    private val to: Uri,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for ((doc, from) in targets) {
            // Each move is wrapped separately so one failure doesn't stop the remaining targets.
            val moved = runCatching { repo.move(doc, from, to) }
            moved.onSuccess { uri ->
                // Widgets showing a moved note follow it to its new URI.
                if (!doc.isDir) NoteWidget.moved(model.getApplication<Application>(), doc.uri, uri)
            }
            moved.onFailure { Log.w("note", "move ${doc.name} failed", it) }
        }
        // Widgets and the listing are refreshed once after all moves, whether or not any
        // succeeded.
        model.widgets()
        model.refresh()
    }
}

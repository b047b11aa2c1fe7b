package cz.torrezo.note

import android.app.Application
import android.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * Move [undo]'s items out of the trash back to the folders they came from. A failure is
 * logged and the remaining items are still tried.
 */
internal class UndoTrash(
    private val undo: TrashUndo,
    private val repo: NotesRepository,
    private val model: NotesViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without an existing trash there is nothing to put back.
        val trash =
            runCatching { repo.trash(create = false)?.uri }
                .getOrNull() ?: return
        for (item in undo.items) {
            // The name is the last segment of the item's relative path, used for the Doc and for
            // logging.
            val name = repo.relativePath(item.uri).substringAfterLast('/')
            // Only uri, name and isDir matter for the move; times and size are zeroed.
            val doc = Doc(item.uri, name, item.isDir, lastModified = 0, size = 0)
            // Each item moves from the trash back to its recorded source folder; a failure leaves
            // it in the trash.
            val restored = runCatching { repo.move(doc, trash, item.from) }
            restored.onSuccess { uri ->
                if (!item.isDir) NoteWidget.moved(model.getApplication<Application>(), item.uri, uri)
            }
            restored.onFailure { Log.w("note", "undo of $name failed", it) }
        }
        model.widgets()
        model.refresh()
    }
}

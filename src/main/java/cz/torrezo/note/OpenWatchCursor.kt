package cz.torrezo.note

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the children cursor of [dir] off the main thread and keeps it in
 * [NotesViewModel.watchCursor] with [observer] registered on it, for providers that notify
 * through the cursor. A watch replaced meanwhile closes the cursor instead.
 */
internal class OpenWatchCursor(
    private val repo: NotesRepository,
    private val dir: Uri,
    private val model: NotesViewModel,
    private val observer: FolderObserver,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val cursor = runCatching { repo.watchCursor(dir) }.getOrNull() ?: return
        withContext(Dispatchers.Main) {
            if (model.observer !== observer) {
                cursor.close()
            } else {
                cursor.registerContentObserver(observer)
                model.watchCursor = cursor
            }
        }
    }
}

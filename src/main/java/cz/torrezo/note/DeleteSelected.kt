package cz.torrezo.note

import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * Deletes the selected [pairs]. With [forever] false each is moved to the trash and a
 * [TrashUndo] is offered for the moved items; with [forever] true it's removed for real.
 * A per-item failure is logged and skipped — the rest still go through. Afterwards widgets
 * and the list are refreshed.
 */
internal class DeleteSelected(
    private val pairs: List<Pair<Doc, Uri>>,
    private val model: NotesViewModel,
    private val forever: Boolean,
    private val repo: NotesRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only items actually moved to the trash are collected, so undo never names a failed item.
        val undo = mutableListOf<Trashed>()
        for ((doc, parent) in pairs) {
            runCatching {
                if (forever) {
                    repo.deleteDoc(doc)
                } else {
                    // Trashed records the new location from trashDoc, which is what undo needs to
                    // move it back.
                    val t = Trashed(repo.trashDoc(doc, parent), doc.isDir, parent)
                    // Let widgets showing this note follow it to its new place.
                    if (!doc.isDir) NoteWidget.moved(model.getApplication(), doc.uri, t.uri)
                    undo.add(t)
                }
            }.onFailure { Log.w("note", "delete ${doc.name} failed", it) }
        }
        if (undo.isNotEmpty()) model.offerUndo(TrashUndo(undo))
        // Widgets and list refresh even when every item failed, so the view matches what is on
        // disk.
        model.widgets()
        model.refresh()
    }
}

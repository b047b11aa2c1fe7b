package cz.torrezo.note

import android.database.ContentObserver
import android.os.Handler

/** Asks [model] for a rescan whenever the watched folder reports a change. */
internal class FolderObserver(
    private val model: NotesViewModel,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        model.rescan()
    }
}

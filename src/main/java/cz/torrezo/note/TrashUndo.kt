package cz.torrezo.note

/** Entries moved to the trash together, kept for undo. */
data class TrashUndo(val items: List<Trashed>)

package cz.torrezo.note

/** Comparison class that sorts the notes by [Note.lastModified], newest first. */
class NewestNoteFirst<T> : Comparator<Note> {
    override fun compare(first: Note, second: Note): Int {
        // Arguments are swapped to reverse natural order; compareValues treats a null lastModified
        // as smallest, sorting it last.
        return compareValues(second.lastModified, first.lastModified)
    }
}

package cz.torrezo.note

// Orders rows newest first.
class NewestRowFirst : Comparator<NoteWidgetConfigActivity.Row> {
    /**
     * Arguments are swapped, so larger times come first; equal times compare as zero.
     */
    override fun compare(a: NoteWidgetConfigActivity.Row, b: NoteWidgetConfigActivity.Row): Int =
        compareValues(b.time, a.time)
}

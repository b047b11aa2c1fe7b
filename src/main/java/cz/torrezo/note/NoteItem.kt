package cz.torrezo.note

/** A note tile: [subPath] is where a search hit was found below the open collection, [colour] its tile colour. */
data class NoteItem(
    val note: Note,
    val subPath: String = "",
    override val time: Long = note.lastModified,
    val colour: Int = 0,
) : GridItem {
    override val key get() = note.uri.toString()
    override val sortName get() = note.name
}

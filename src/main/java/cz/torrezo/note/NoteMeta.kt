package cz.torrezo.note

/** What the app remembers about a note beside its file: tile colour and editor toggles. */
data class NoteMeta(
    val colour: Int = 0,
    val lineNumbers: Boolean = false,
    val wrap: Boolean = false,
)

package cz.torrezo.note

/** Colour theme: the device setting, or always light or dark. */
enum class Theme { SYSTEM, LIGHT, DARK }

/** Preferences from the settings screen; the defaults are those NotesViewModel.loadSettings falls back to. */
data class Settings(
    val theme: Theme = Theme.SYSTEM,
    /** Grid columns, 1 to 12. */
    val columns: Int = 3,
    /** Tile preview text size in sp, 8 to 32. */
    val previewSp: Int = 9,
    val monospace: Boolean = false,
    /** Which file time the tiles show and sort by. */
    val timeKind: TimeKind = TimeKind.MODIFIED,
    val gestureHints: Boolean = true,
)

package cz.torrezo.note

import androidx.compose.ui.graphics.Color

/** Resolved colour set for the current theme. */
data class NoteColors(
    val dark: Boolean,
    val bg: Color,
    val tile: Color,
    val dock: Color,
    val dockBorder: Color,
    val dockShadow: Color,
    val dockField: Color,
    val sheet: Color,
    val sheetBorder: Color,
    val sheetButton: Color,
    val handle: Color,
    val outline: Color,
    val textStrong: Color,
    val text: Color,
    val textEditor: Color,
    val textPreview: Color,
    val iconSoft: Color,
    val muted: Color,
    val accent: Color,
    val onAccent: Color,
    val accentTint: Color,
    val accentSelectFill: Color,
    val dangerBg: Color,
    val dangerFg: Color,
    val error: Color,
    val scrim: Color,
    /** Palette for note-tile swatches. */
    val tileColours: List<Color>,
)

/*
 * Draws a scrolling settings column in which every control reports a whole new Settings, made by
 * copying the current one with one field replaced. The screen keeps no state of its own, so a
 * change shows only after the caller passes the updated Settings back in. The numeric values go
 * through the private Stepper, which clamps them to their range before reporting them.
 */
package cz.torrezo.note

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * App settings: theme, grid columns (1–12), preview text size (8–32 sp), monospace, the time
 * the tiles show, gesture hints, and the notes folder. Each change is passed on at once.
 */
@Composable
fun SettingsScreen(settings: Settings, onChange: (Settings) -> Unit, pickFolder: () -> Unit, onBack: () -> Unit) {
    val c = LocalNoteColors.current
    // The background comes before the bar insets so it also fills behind the system bars. The
    // scroll comes before the inner padding, so the 20 dp side margins scroll with the content.
    Column(
        Modifier.fillMaxSize().background(c.bg).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row { NoteIconButton(NoteIcons.back, "Back", onBack) }
        SheetTitle("Settings")
        Column {
            FieldLabel("Theme", Modifier.padding(bottom = 8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each option compares the current theme with its own entry, so exactly one of the
                // three shows as selected.
                Choice("System", settings.theme == Theme.SYSTEM) { onChange(settings.copy(theme = Theme.SYSTEM)) }
                Choice("Light", settings.theme == Theme.LIGHT) { onChange(settings.copy(theme = Theme.LIGHT)) }
                Choice("Dark", settings.theme == Theme.DARK) { onChange(settings.copy(theme = Theme.DARK)) }
            }
        }
        Stepper("Columns", settings.columns, 1..12) { onChange(settings.copy(columns = it)) }
        Stepper("Preview text size", settings.previewSp, 8..32) { onChange(settings.copy(previewSp = it)) }
        SwitchRow("Monospace", settings.monospace, { onChange(settings.copy(monospace = it)) })
        Column {
            FieldLabel("Time shown", Modifier.padding(bottom = 8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Choice("Modified", settings.timeKind == TimeKind.MODIFIED) { onChange(settings.copy(timeKind = TimeKind.MODIFIED)) }
                Choice("Changed", settings.timeKind == TimeKind.CHANGED) { onChange(settings.copy(timeKind = TimeKind.CHANGED)) }
                Choice("Accessed", settings.timeKind == TimeKind.ACCESSED) { onChange(settings.copy(timeKind = TimeKind.ACCESSED)) }
            }
        }
        SwitchRow("Gesture hints", settings.gestureHints, { onChange(settings.copy(gestureHints = it)) })
        // The folder is not a Settings field, so this button only calls pickFolder and does not
        // call onChange.
        PillButton("Change notes folder", pickFolder, Modifier.fillMaxWidth(), filled = false)
    }
}

/** A labelled value with − and + choices that keep it within [range]. */
@Composable
private fun Stepper(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    Column {
        // The current value is part of the label, e.g. "Columns: 3".
        FieldLabel("$label: $value", Modifier.padding(bottom = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clamping can give back the same value. At 1 in 1..12, minus gives 0, which is
            // coerced to 1, and onChange still fires with 1.
            Choice("−", false) { onChange((value - 1).coerceIn(range)) }
            Choice("+", false) { onChange((value + 1).coerceIn(range)) }
        }
    }
}

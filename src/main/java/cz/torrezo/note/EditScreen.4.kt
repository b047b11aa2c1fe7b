package cz.torrezo.note

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

// Passphrase sheet: asks for a passphrase (and a repeat when encrypting) to unlock or encrypt a note.
@Composable
private fun PassphraseSheet(
    prompt: Prompt,
    note: Note,
    error: String?,
    busy: Boolean,
    onCancel: () -> Unit,
    onOk: (CharArray) -> Unit,
) {
    val colors = LocalNoteColors.current
    // Both fields live in remembered state, so typed text survives recomposition but is dropped
    // when the sheet leaves composition.
    var passphrase by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    val isEncrypt = (prompt == Prompt.ENCRYPT)
    // In unlock mode the repeat field is never shown and stays empty, so this is only meaningful
    // when encrypting.
    val match = repeat == passphrase
    // OK needs a non-empty passphrase and no operation in progress. When encrypting, the repeat
    // must also equal it, so "abc" with repeat "ab" stays disabled. Unlocking ignores the repeat
    // field entirely.
    val canOk = passphrase.isNotEmpty() && (!isEncrypt || match) && !busy
    val focus = remember { FocusRequester() }
    // Both fields share the password keyboard type.
    val passwordKeys = KeyboardOptions(keyboardType = KeyboardType.Password)
    // Keyed on Unit, so focus moves to the passphrase field once, when the sheet first enters
    // composition. Recompositions do not refocus it.
    LaunchedEffect(Unit) { focus.requestFocus() }
    NoteSheet(onDismiss = onCancel) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            if (!isEncrypt) {
                // Unlock: lock glyph in an accent-tinted circle beside the note's name and details.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier =
                            Modifier.size(44.dp).background(colors.accentTint, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Icon(NoteIcons.Lock, null, Modifier.size(22.dp), tint = colors.accent) }
                    Column {
                        // A missing display name falls back to a fixed label, shown on one line
                        // with an ellipsis.
                        Text(
                            note.displayName ?: "Unnamed note",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style =
                                noteText(
                                    size = 20.sp,
                                    weight = FontWeight.SemiBold,
                                    color = colors.textStrong,
                                    letterSpacing = (-0.015).em,
                                ),
                        )
                        Text(
                            "Encrypted · ${humanSize(note.size)} · ${tileDate(note.lastModified)}",
                            style = noteText(size = 13.sp, color = colors.muted, italic = true),
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
            } else {
                Column {
                    SheetTitle("Encrypt this note")
                    Text(
                        "${note.displayName ?: "This note"} will be stored as an age file and re-encrypted with this " +
                            "passphrase on every save. Nobody can recover it if the passphrase is lost.",
                        style = noteText(size = 14.sp, color = colors.textPreview, lineHeight = 20.sp),
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
            Column {
                FieldLabel("Passphrase", Modifier.padding(bottom = 8.dp))
                NoteField(
                    passphrase,
                    { passphrase = it },
                    monospace = true,
                    error = (error != null),
                    letterSpacing = 0.1.em,
                    keyboard = passwordKeys,
                    focusRequester = focus,
                )
                // An error from the caller is shown only under the first field, which is also
                // drawn in its error state.
                if (error != null) {
                    Text(
                        error,
                        style = noteText(size = 12.sp, color = colors.error),
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
            if (isEncrypt) {
                Column {
                    FieldLabel("Repeat passphrase", Modifier.padding(bottom = 8.dp))
                    NoteField(
                        repeat,
                        { repeat = it },
                        monospace = true,
                        letterSpacing = 0.1.em,
                        keyboard = passwordKeys,
                    )
                    // The match hint appears only after something is typed in the repeat field. A
                    // mismatch is tinted muted rather than error, since it may just mean typing is
                    // unfinished.
                    if (repeat.isNotEmpty()) {
                        val tint = if (match) colors.accent else colors.muted
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(top = 8.dp),
                        ) {
                            Icon(NoteIcons.Check, null, Modifier.size(14.dp), tint = tint)
                            Text(
                                if (match) "Passphrases match" else "Passphrases don’t match yet",
                                style = noteText(size = 12.sp, color = tint),
                            )
                        }
                    }
                }
            }
            // Each tap passes a new CharArray built from the current passphrase text. Busy also
            // disables the button, which keeps a second submit from starting while one runs.
            SheetButtons(
                ok = if (isEncrypt) "Encrypt" else "Unlock",
                onOk = { onOk(passphrase.toCharArray()) },
                onCancel = onCancel,
                enabled = canOk,
                busy = busy,
            )
        }
    }
}

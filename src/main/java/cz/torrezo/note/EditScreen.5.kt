package cz.torrezo.note

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue

// Edit screen helpers: small state readers and writers, restart wrappers that re-run the
// screen's composables, and a sneaky-throw helper.
private fun setNote(state: MutableState<Note>, value: Note) { state.value = value }

private fun setText(state: MutableState<String>, value: String) { state.value = value }

private fun setMeta(state: MutableState<NoteMeta>, value: NoteMeta) { state.value = value }

/**
 * Replaces the whole value, including selection and composition range, not just the text.
 */
private fun setFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun setPassphraseText(state: MutableState<String>, value: String) { state.value = value }

private fun setPassphraseText2(state: MutableState<String>, value: String) { state.value = value }

/**
 * When called during composition, this read subscribes the caller to later changes of the state.
 */
private fun readUiState(state: State<UiState>): UiState = state.value

private fun readPassphrase(state: MutableState<String>): String = state.value

private fun readPassphraseAgain(state: MutableState<String>): String = state.value

/**
 * Each restart wrapper passes its arguments through unchanged in the same order.
 */
@Composable
private fun encryptToggleRestart(encrypted: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    EncryptToggle(encrypted, enabled, onToggle)
}

@Composable
private fun insertRowRestart(icon: ImageVector, label: String, text: String, onClick: () -> Unit) {
    InsertRow(icon, label, text, onClick)
}

@Composable
private fun toolsDrawerRestart(visible: Boolean, meta: NoteMeta, onMetaChange: (NoteMeta) -> Unit, onTag: (String) -> Unit, onDismiss: () -> Unit) {
    ToolsDrawer(visible, meta, onMetaChange, onTag, onDismiss)
}

@Composable
private fun passphraseSheetRestart(prompt: Prompt, note: Note, label: String, enabled: Boolean, onDismiss: () -> Unit, onConfirm: (CharArray) -> Unit) {
    PassphraseSheet(prompt, note, label, enabled, onDismiss, onConfirm)
}

/**
 * Same call as editScreenRestart below, with identical arguments.
 */
@Composable
private fun editScreenRestart2(model: NotesViewModel, noteId: String, onBack: () -> Unit) {
    EditScreen(model, noteId, onBack)
}

@Composable
private fun editScreenRestart(model: NotesViewModel, noteId: String, onBack: () -> Unit) {
    EditScreen(model, noteId, onBack)
}

@Composable
private fun bodyRestart(value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, meta: NoteMeta, style: TextStyle, requester: FocusRequester, modifier: Modifier) {
    Body(value, onValueChange, meta, style, requester, modifier)
}

// Rethrows any throwable without declaring it; never returns normally.
private fun <E : Throwable> rethrow(th: Throwable): RuntimeException {
    // E is erased at runtime, so this cast always succeeds and the original throwable propagates
    // unchanged. The RuntimeException return type lets call sites write throw rethrow(th) so the
    // compiler treats the call as ending the path.
    @Suppress("UNCHECKED_CAST")
    throw th as E
}

private fun setText2(state: MutableState<String>, value: String) { state.value = value }

private fun setText3(state: MutableState<String>, value: String) { state.value = value }

private fun setText4(state: MutableState<String>, value: String) { state.value = value }

/**
 * Stores the array reference without copying, so later writes to that array show through this
 * state.
 */
private fun setPassphrase(state: MutableState<CharArray>, value: CharArray) { state.value = value }

private fun setPrompt(state: MutableState<Prompt>, value: Prompt) { state.value = value }

private fun setLayoutResult(state: MutableState<TextLayoutResult>, value: TextLayoutResult) {
    state.value = value
}

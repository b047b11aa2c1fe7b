package cz.torrezo.note

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal fun readNote(state: MutableState<Note>): Note = state.value

internal fun readName(state: MutableState<String>): String = state.value

private fun readText(state: MutableState<String?>): String? = state.value

private fun readSaved(state: MutableState<String>): String = state.value

private fun readSavedAt(state: MutableState<Long>): Long = state.value

private fun writeSavedAt(state: MutableState<Long>, value: Long) { state.value = value }

private fun readPassphrase(state: MutableState<CharArray>): CharArray = state.value

private fun readPrompt(state: MutableState<Prompt?>): Prompt? = state.value

private fun readTitle(state: MutableState<String>): String = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMeta(state: MutableState<NoteMeta>): NoteMeta = state.value

private fun readToolsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeToolsOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readField(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun setMeta(model: NotesViewModel, noteMeta: MutableState<NoteMeta>, note: MutableState<Note>, meta: NoteMeta) {
    writeMeta(noteMeta, meta)
    model.setNoteMeta(readNote(note), meta)
}

private fun openTools(focusManager: FocusManager, toolsOpen: MutableState<Boolean>) {
    focusManager.clearFocus()
    writeToolsOpen(toolsOpen, true)
}

private fun insert(scope: CoroutineScope, text: MutableState<String?>, field: MutableState<TextFieldValue>, toolsOpen: MutableState<Boolean>, focus: FocusRequester, string: String) {
    val current = readText(text) ?: return
    // Selection bounds can be past the current text length, so both are clamped before the
    // replace.
    val start = readField(field).selection.min.coerceIn(0, current.length)
    val end = readField(field).selection.max.coerceIn(0, current.length)
    // Replaces the selection and puts the caret after the inserted string, e.g. "abc" with
    // selection 1..2 and "X" gives "aXc" with the caret at 2.
    val updated = current.replaceRange(start, end, string)
    writeField(field, TextFieldValue(updated, TextRange(start + string.length)))
    writeText(text, updated)
    writeToolsOpen(toolsOpen, false)
    // openTools cleared focus, so focus is given back to the field in a later coroutine after the
    // tools close.
    scope.launch {
        delay(50)
        focus.requestFocus()
    }
}

internal suspend fun saveIfChanged(
    saveMutex: Mutex,
    model: NotesViewModel,
    savedText: MutableState<String>,
    note: MutableState<Note>,
    notePassphrase: MutableState<CharArray>,
    savedAt: MutableState<Long>,
    content: String,
) {
    // Shares the lock with rewrite, so a save can't interleave with a passphrase change.
    saveMutex.withLock {
        if (content == readSaved(savedText)) return@withLock
        val current = readNote(note)
        model.saveNote(current, content, readPassphrase(notePassphrase))
        // The saved text is recorded only after saveNote returns, so if it throws, the next call
        // saves again.
        writeSaved(savedText, content)
        writeSavedAt(savedAt, System.currentTimeMillis())
    }
}

private fun close(
    scope: CoroutineScope,
    text: MutableState<String?>,
    model: NotesViewModel,
    initial: Note,
    onDone: () -> Unit,
    saveMutex: Mutex,
    savedText: MutableState<String>,
    note: MutableState<Note>,
    notePassphrase: MutableState<CharArray>,
    savedAt: MutableState<Long>,
    title: MutableState<String>,
) {
    // Text is captured before launching, so edits made after close starts are not saved.
    val liveText = readText(text)
    scope.launch {
        if (liveText != null) {
            saveIfChanged(saveMutex, model, savedText, note, notePassphrase, savedAt, liveText)
        }
        // Compares the trimmed title with the note's name, treating a null name as empty.
        if (readName(title).trim() != (readNote(note).displayName ?: "")) {
            writeNote(note, model.renameNote(readNote(note), readName(title).trim()))
        }
        // Delete when the text is blank; with no loaded text, only when the note was not encrypted.
        model.closeNote(readNote(note), deleteEmpty = liveText?.isBlank() ?: !initial.isEncrypted())
        onDone()
    }
}

/** Saves [text] with [newPassphrase] under the save lock, then reloads the note. */
private fun rewrite(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    saveMutex: Mutex,
    model: NotesViewModel,
    notePassphrase: MutableState<CharArray>,
    note: MutableState<Note>,
    savedText: MutableState<String>,
    savedAt: MutableState<Long>,
    text: String,
    newPassphrase: CharArray,
) {
    writeBusy(busy, true)
    scope.launch {
        saveMutex.withLock {
            // Set before saving and inside the lock, so any save waiting on the lock uses the new
            // passphrase.
            writePassphrase(notePassphrase, newPassphrase)
            model.saveNote(readNote(note), text, newPassphrase)
            writeSaved(savedText, text)
            writeSavedAt(savedAt, System.currentTimeMillis())
            // If loading returns null, the note already held is kept.
            model.loadNote(readNote(note).uri)?.let { writeNote(note, it) }
        }
        writeBusy(busy, false)
    }
}

private fun close(
    prompt: Prompt,
    scope: CoroutineScope,
    text: MutableState<String?>,
    model: NotesViewModel,
    initial: Note,
    onDone: () -> Unit,
    saveMutex: Mutex,
    savedText: MutableState<String>,
    note: MutableState<Note>,
    notePassphrase: MutableState<CharArray>,
    savedAt: MutableState<Long>,
    title: MutableState<String>,
    promptState: MutableState<Prompt?>,
) = when (prompt) {
    // Only the unlock prompt closes the screen; any other prompt is just dismissed.
    Prompt.UNLOCK -> close(scope, text, model, initial, onDone, saveMutex, savedText, note, notePassphrase, savedAt, title)
    else -> writePrompt(promptState, null)
}

package cz.torrezo.note

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Holds everything close needs so the screen can hand it over as a plain no-argument
 * callback.
 */
class CloseCallback(
    val scope: CoroutineScope,
    val text: MutableState<String?>,
    val model: NotesViewModel,
    val initial: Note,
    val onDone: () -> Unit,
    val saveMutex: Mutex,
    val savedText: MutableState<String>,
    val note: MutableState<Note>,
    val notePassphrase: MutableState<CharArray?>,
    val savedAt: MutableState<Long>,
    val title: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are forwarded in the order received.
        close(scope, text, model, initial, onDone, saveMutex, savedText, note, notePassphrase, savedAt, title)
    }
}

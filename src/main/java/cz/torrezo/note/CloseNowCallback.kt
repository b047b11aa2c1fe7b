package cz.torrezo.note

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Same captures as CloseCallback but runs close at once.
 */
class CloseNowCallback(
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
        close(scope, text, model, initial, onDone, saveMutex, savedText, note, notePassphrase, savedAt, title)
    }
}

package cz.torrezo.note

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the lock button's context for onSaveRequested.
 */
class LockClickCallback(
    val password: MutableState<CharArray?>,
    val content: MutableState<String?>,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val saveMutex: Mutex,
    val model: NotesViewModel,
    val note: MutableState<Note>,
    val savedText: MutableState<String>,
    val savedAt: MutableState<Long>,
    val promptState: MutableState<Prompt?>,
) : () -> Unit {
    override fun invoke() {
        onSaveRequested(password, content, scope, busy, saveMutex, model, note, savedText, savedAt, promptState)
    }
}

package cz.torrezo.note

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the lock button's context for onSaveRequested.
 */
class LockClickCallback(
    val state: MutableState<CharArray?>,
    val state1: MutableState<String?>,
    val scope: CoroutineScope,
    val state2: MutableState<Boolean>,
    val mutex: Mutex,
    val model: NotesViewModel,
    val state3: MutableState<Note>,
    val state4: MutableState<String>,
    val state5: MutableState<Long>,
    val state6: MutableState<Prompt?>,
) : () -> Unit {
    override fun invoke() {
        onSaveRequested(state, state1, scope, state2, mutex, model, state3, state4, state5, state6)
    }
}

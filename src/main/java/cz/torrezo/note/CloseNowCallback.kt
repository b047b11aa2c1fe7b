package cz.torrezo.note

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Same captures as CloseCallback but runs close at once.
 */
class CloseNowCallback(
    val scope: CoroutineScope,
    val state: MutableState<String?>,
    val model: NotesViewModel,
    val note: Note,
    val function: () -> Unit,
    val mutex: Mutex,
    val state1: MutableState<String>,
    val state2: MutableState<Note>,
    val state3: MutableState<CharArray?>,
    val state4: MutableState<Long>,
    val state5: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        close(scope, state, model, note, function, mutex, state1, state2, state3, state4, state5)
    }
}

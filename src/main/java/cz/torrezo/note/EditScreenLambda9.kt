package cz.torrezo.note

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the lock button's context for onLockClick.
 */
class EditScreenLambda9(
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val scope: CoroutineScope,
    val state2: MutableState<*>,
    val mutex: Mutex,
    val model: NotesViewModel,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
) : () -> Unit {
    override fun invoke() {
        onLockClick(state, state1, scope, state2, mutex, model, state3, state4, state5, state6)
    }
}

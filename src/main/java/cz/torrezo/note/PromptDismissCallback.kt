package cz.torrezo.note

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Bundles the prompt with the save context so dismissing the prompt can run the prompt form of close
 * without capturing the composable's locals.
 */
class PromptDismissCallback(
    val prompt: Prompt,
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
    val state6: MutableState<Prompt?>,
) : () -> Unit {
    override fun invoke() {
        // State order here must match the parameter order of close.
        close(
            prompt, scope, state, model, note, function, mutex,
            state1, state2, state3, state4, state5, state6,
        )
    }
}

package cz.torrezo.note

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Receives the characters entered into the prompt. */
class PassphraseCallback(
    val prompt: Prompt,
    val scope: CoroutineScope,
    val state: MutableState<String?>,
    val state1: MutableState<Boolean>,
    val model: NotesViewModel,
    val state2: MutableState<Note>,
    val state3: MutableState<CharArray?>,
    val state4: MutableState<String?>,
    val state5: MutableState<String>,
    val state6: MutableState<Prompt?>,
    val mutex: Mutex,
    val state7: MutableState<Long>,
) : (CharArray) -> Unit {
    /**
     * The entered characters are passed on as they are and not kept by this object.
     */
    override fun invoke(chars: CharArray) {
        // The argument order differs from the constructor's; the chars always come last.
        onPasswordEntered(
            prompt, scope, state, state1, model, state2, state3, state4,
            state5, state6, mutex, state7, chars,
        )
    }
}

/*
 * Callback for the passphrase prompt. It holds the prompt kind, the editor's states, its coroutine
 * scope and its save mutex. When called with the entered characters, it passes all of these,
 * followed by those characters, to onPasswordEntered.
 */
package cz.torrezo.note

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Receives the characters entered into the prompt. */
class PassphraseCallback(
    val prompt: Prompt,
    val scope: CoroutineScope,
    val error: MutableState<String?>,
    val busy: MutableState<Boolean>,
    val model: NotesViewModel,
    val note: MutableState<Note>,
    val password: MutableState<CharArray?>,
    val content: MutableState<String?>,
    val savedText: MutableState<String>,
    val promptState: MutableState<Prompt?>,
    val saveMutex: Mutex,
    val savedAt: MutableState<Long>,
) : (CharArray) -> Unit {
    /**
     * The entered char array is passed on as is, not copied.
     */
    override fun invoke(chars: CharArray) {
        // The arguments keep the constructor's order; the chars come last.
        onPasswordEntered(
            prompt, scope, error, busy, model, note, password, content,
            savedText, promptState, saveMutex, savedAt, chars,
        )
    }
}

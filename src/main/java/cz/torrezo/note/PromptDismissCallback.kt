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
    val promptState: MutableState<Prompt?>,
) : () -> Unit {
    override fun invoke() {
        // State order here must match the parameter order of close.
        close(
            prompt, scope, text, model, initial, onDone, saveMutex,
            savedText, note, notePassphrase, savedAt, title, promptState,
        )
    }
}

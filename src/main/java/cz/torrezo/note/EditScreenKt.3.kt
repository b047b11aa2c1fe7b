package cz.torrezo.note

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

private val LinkRe = Regex("""(?:https?://|www\.)[^\s<>"'()\[\]{}]+""")

/** Result of a locked password prompt, dispatched on whether we were unlocking or encrypting. */
private fun onPasswordEntered(
    prompt: Prompt,
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    model: NotesViewModel,
    initialTitle: MutableState<String>,
    password: MutableState<CharArray?>,
    content: MutableState<String?>,
    initialContent: MutableState<String>,
    promptState: MutableState<Prompt?>,
    saveMutex: Mutex,
    pendingClose: MutableState<Boolean>,
    pass: CharArray,
) {
    // Clears the error from an earlier attempt.
    error.value = null
    when (prompt) {
        Prompt.UNLOCK -> {
            // Set before launching so the screen is busy before the unlock coroutine starts.
            busy.value = true
            scope.launch {
                unlockNote(model, pass, initialTitle, busy, error, password, content, initialContent, promptState)
            }
        }
        Prompt.ENCRYPT -> {
            // The encrypt prompt closes at once; the unlock path hands promptState to unlockNote
            // instead.
            promptState.value = null
            rewrite(
                scope, busy, saveMutex, model, password, initialTitle, initialContent,
                pendingClose, content.value ?: "", pass,
            )
        }
    }
}

/** Closes the note. */
private fun onCloseConfirmed(
    scope: CoroutineScope,
    pendingPlain: MutableState<Note?>,
    model: NotesViewModel,
    existing: Note?,
    onClose: () -> Unit,
    saveMutex: Mutex,
    busy: MutableState<Boolean>,
    initialTitle: MutableState<String>,
    initialContent: MutableState<String>,
    confirmClose: MutableState<Boolean>,
    pendingClose: MutableState<Boolean>,
) = close(
    scope, pendingPlain, model, existing, onClose, saveMutex, busy,
    initialTitle, initialContent, confirmClose, pendingClose,
)

/** Explicit save request; asks for a password first when the note has none yet. */
private fun onSaveRequested(
    password: MutableState<CharArray?>,
    content: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    saveMutex: Mutex,
    model: NotesViewModel,
    initialTitle: MutableState<String>,
    initialContent: MutableState<String>,
    pendingClose: MutableState<Boolean>,
    promptState: MutableState<Prompt?>,
) {
    if (password.value != null) {
        // The note already has a password, so no new one is passed; null content saves as empty
        // text.
        rewrite(
            scope, busy, saveMutex, model, password, initialTitle, initialContent,
            pendingClose, content.value ?: "", null,
        )
    } else {
        promptState.value = Prompt.ENCRYPT
    }
}

/**
 * Finds http(s)/www URLs in a note's plain text. Trailing sentence punctuation (`.,;:!?`) is
 * trimmed so "see https://x.org." links `https://x.org`. Returns (range within [text], url).
 */
internal fun findLinks(text: String): List<Pair<IntRange, String>> =
    LinkRe.findAll(text).mapNotNull { match ->
        var end = match.range.last
        // Trailing sentence punctuation is dropped; the range and URL both end before it.
        while (end >= match.range.first && text[end] in ".,;:!?") end--
        if (end < match.range.first) return@mapNotNull null
        val range = match.range.first..end
        val raw = text.substring(match.range.first, end + 1)
        range to if (raw.startsWith("www.")) "https://$raw" else raw
    }.toList()

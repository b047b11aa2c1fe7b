package cz.torrezo.note

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { TorrezoNoteApp() }
        if (savedInstanceState == null) handle(intent) // cold start only, not on recreation
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, the intent property would keep returning the launch intent instead of this
        // newer one.
        setIntent(intent)
        handle(intent)
    }

    /** Hand off the incoming action to the Activity-scoped ViewModel. */
    private fun handle(intent: Intent?) {
        // Each call yields the same Activity-scoped instance, including after recreation.
        val vm: NotesViewModel by viewModels()
        when (intent?.action) {
            Intent.ACTION_SEND -> sharedText(intent)?.let(vm::offerShared)
            ACTION_NEW_NOTE -> vm.requestNewNote()
            ACTION_OPEN_NOTE -> intent.data?.let(vm::requestOpen)
        }
    }

    /** Extract shared text (EXTRA_TEXT). A non-empty, trimmed EXTRA_SUBJECT that the text doesn't
     *  already contain is prepended as the first line. */
    private fun sharedText(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_SEND) return null
        // Blank text counts as nothing shared, so a subject alone never produces a note.
        val body = intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() }
        if (body != null) {
            val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim().orEmpty()
            // Example: subject "Trip" and body "See link" give "Trip\nSee link". Body "Trip plan"
            // already contains it and is returned unchanged.
            return if (subject.isNotEmpty() && !body.contains(subject)) "$subject\n$body" else body
        }
        return null
    }

    companion object {
        const val ACTION_NEW_NOTE = "cz.torrezo.note.NEW_NOTE"
        const val ACTION_OPEN_NOTE = "cz.torrezo.note.OPEN_NOTE"
    }
}

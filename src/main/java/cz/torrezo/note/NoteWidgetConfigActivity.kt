/*
 * This activity configures a newly placed home-screen widget. It reads the widget id from the
 * launching intent and records a cancelled result before anything else, then shows a Compose
 * picker themed from the app's stored preference. rows walks the notes repository tree depth first
 * and turns every file entry into a Row holding a display title, a slash-joined folder path and a
 * modification time, sorted newest first. Picker fills its list by running LoadPickerRows on the
 * IO dispatcher, shows a spinner until that finishes, and then lists the rows under a live text
 * filter, handing the chosen uri to onPick.
 */
package cz.torrezo.note

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RemoteViews
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Configuration screen shown when the user adds the widget: pick which note it should
 * display.
 */
class NoteWidgetConfigActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val widgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Back-out / Cancel = the launcher discards the half-placed widget.
        setResult(Activity.RESULT_CANCELED)
        // The cancelled result must be set before this early finish, so a launch without a usable
        // widget id still tells the launcher to drop the widget.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        // Use the app's own theme preference, falling back to the system theme.
        val prefs = getSharedPreferences("note", Context.MODE_PRIVATE)
        // A missing preference or a stored name that matches no Theme constant makes valueOf
        // throw, and runCatching turns either case into SYSTEM.
        val theme = runCatching {
            Theme.valueOf(prefs.getString("theme", null) ?: "")
        }.getOrDefault(Theme.SYSTEM)

        // Picking a note binds it to the widget, renders it and returns OK with the widget id.
        setContent { WidgetConfigContent(theme, this, widgetId)() }
    }

    /**
     * path is the folder chain from the repository root and is empty for notes that sit directly
     * in the root; time holds lastModified and is used only for ordering.
     */
    class Row(val uri: Uri, val title: String, val path: String, val time: Long)

    internal fun rows(repo: NotesRepository): List<Row> {
        /**
         * The cache is loaded before the walk, so children and noteOf below read from it.
         */
        repo.loadCache()
        val out = mutableListOf<Row>()
        fun walk(uri: Uri, path: String) {
            for (d in repo.children(uri)) {
                // The path grows one folder per level without a leading slash: a root folder
                // Projects gives Projects, and Work inside it gives Projects/Work.
                if (d.isDir) walk(d.uri, if (path.isEmpty()) d.name else "$path/${d.name}")
                else {
                    // The preview is loaded only when it is missing; if loadPreview throws, the
                    // note from noteOf is kept, so one unreadable note does not abort the whole
                    // list.
                    val note = repo.noteOf(d).let {
                        if (it.previewLoaded) it
                        else runCatching { repo.loadPreview(d) }.getOrDefault(it)
                    }
                    // Untitled notes fall back to their first non-blank line.
                    val title = note.displayName ?: if (!note.isEncrypted) {
                        // For example, a preview of a blank line, then "  Shopping list ", then
                        // "milk" yields "Shopping list"; with no non-blank line the title is
                        // "Empty note".
                        note.preview.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: "Empty note"
                    } else "Encrypted note"
                    out += Row(d.uri, title, path, d.lastModified)
                }
            }
        }
        walk(repo.root, "")
        // Newest first.
        return out.sortedByDescending { it.time }
    }

    @Composable
    internal fun Picker(onPick: (Uri) -> Unit) {
        val c = LocalNoteColors.current
        // null means the rows are still loading and an empty list means loading finished with no
        // notes; the branches below tell these two states apart.
        val result = remember { mutableStateOf<List<Row>?>(null) }
        val filter = remember { mutableStateOf("") }
        // The Unit key starts the load once when Picker enters composition. It does not restart on
        // later recompositions such as typing in the filter.
        LaunchedEffect(Unit) {
            result.value = withContext(Dispatchers.IO, LoadPickerRows(this@NoteWidgetConfigActivity))
        }
        Column(
            Modifier.fillMaxSize().background(c.bg).statusBarsPadding().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Text("Show which note?", style = noteText(size = 24.sp, weight = FontWeight.SemiBold,
                color = c.text, letterSpacing = (-0.02).em),
                modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp),
            )
            Spacer(Modifier.height(14.dp))
            Box(Modifier.padding(horizontal = 20.dp)) {
                NoteField(
                    value = filter.value,
                    onValueChange = { filter.value = it },
                    placeholder = "Filter",
                )
            }
            Spacer(Modifier.height(8.dp))
            val loaded = result.value
            if (loaded == null) {
                // Still walking the notes tree.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = c.accent)
                }
            } else if (loaded.isEmpty()) {
                Text(
                    "No notes yet. Open the app and pick a notes folder first.",
                    style = noteText(size = 14.sp, color = c.muted, lineHeight = 20.sp),
                    modifier = Modifier.padding(20.dp),
                )
            } else {
                // Filtering runs on each recomposition and leaves the loaded list unchanged. The
                // trimmed query matches title or folder path case-insensitively, so "work" also
                // finds every note under Projects/Work.
                val q = filter.value.trim()
                val filtered = if (q.isEmpty()) loaded
                    else loaded.filter { it.title.contains(q, ignoreCase = true) || it.path.contains(q, ignoreCase = true) }
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // Rows are keyed by their uri string, so items keep their identity while the
                    // filter adds and removes entries around them.
                    items(filtered.size, key = { filtered[it].uri.toString() }) { index ->
                        NoteRowItem(filtered, onPick, c)(this, index)
                    }
                }
            }
        }
    }
}

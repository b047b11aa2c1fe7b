package cz.torrezo.note

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { NoteApp() }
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

@Composable
fun NoteApp(model: NotesViewModel = viewModel()) {
    val state by model.state.collectAsState()

    // SYSTEM follows the device setting, so the app recomposes when that setting changes.
    val dark = when (state.settings.theme) {
        Theme.DARK -> true
        Theme.LIGHT -> false
        Theme.SYSTEM -> isSystemInDarkTheme()
    }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) model.setRoot(uri)
    }
    // Passing null starts the tree picker at the system's default location. A cancelled pick
    // returns a null uri and leaves the root unchanged.
    val pickFolder: () -> Unit = { picker.launch(null) }

    // Make the system-bar icons flip with the theme so they stay visible.
    val activity = LocalContext.current as? ComponentActivity
    // Keyed on dark so the bar style is reapplied only when the resolved theme flips, not on every
    // recomposition.
    LaunchedEffect(dark) {
        val style = if (dark) {
            SystemBarStyle.dark(Color.TRANSPARENT)
        } else {
            // Light bars take both a scrim and a dark scrim. Both are transparent so the bars
            // never tint the app background.
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        }
        activity?.enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
    }

    NoteTheme(dark = dark) {
        // Until a folder is picked, no NavHost or nav controller exists, so the pending-request
        // effects below cannot run yet.
        if (!state.hasRoot) {
            FolderPickerScreen(onPick = pickFolder)
            return@NoteTheme
        }

        val nav = rememberNavController()
        // This is a plain Activity, separate from the ComponentActivity above. It may be null, and
        // editScreen takes it as nullable.
        val activity = LocalContext.current as? Activity

        // Shared text waiting to be edited: open the editor.
        LaunchedEffect(state.pendingShare) {
            // The route check keeps a second editor from being pushed on top of one that is
            // already open.
            if (state.pendingShare != null && state.route != "edit") {
                // The model's route is set before navigating so the other effects see "edit" and
                // do not navigate again.
                model.setRoute("edit")
                nav.navigate("edit")
            }
        }
        // Pending "new note" request: open the editor.
        LaunchedEffect(state.pendingNew) {
            if (state.pendingNew && state.route != "edit") {
                model.setRoute("edit")
                nav.navigate("edit")
            }
        }
        // Note passed in to be opened: open it in the editor if it exists.
        LaunchedEffect(state.pendingOpen) {
            // Only a pending path that names an existing note is consumed, so an unknown path
            // stays pending and is tried again whenever pendingOpen changes.
            val path = state.pendingOpen ?: return@LaunchedEffect
            if (model.noteExists(path) && state.route != "edit") {
                model.consumePendingOpen()
                model.setRoute("edit")
                nav.navigate("edit")
            }
        }
        // A request that came while the editor was open is taken up once it closes. An open
        // request already pending when the editor opened (a missing note) was not held back by it.
        var pendingAtOpen by remember { mutableStateOf<Uri?>(null) }
        LaunchedEffect(state.route) {
            val s = model.state.value
            if (s.route == "edit") pendingAtOpen = s.pendingOpen
            val open = s.pendingOpen?.takeIf { it != pendingAtOpen && model.noteExists(it) }
            if (s.route == null && (s.pendingShare != null || s.pendingNew || open != null)) {
                if (open != null) model.consumePendingOpen()
                model.setRoute("edit")
                nav.navigate("edit")
            }
        }

        // All transitions are None, so screens switch instantly in both directions.
        NavHost(
            navController = nav,
            startDestination = "grid",
            enterTransition = { EnterTransition.None },
            exitTransition = { ExitTransition.None },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { ExitTransition.None },
        ) {
            composable("grid") { gridScreen(model, nav) }
            composable("settings") { settingsScreen(model, pickFolder, nav, state) }
            composable("edit") { editScreen(nav, model, activity) }
        }
    }
}

@Composable
private fun FolderPickerScreen(onPick: () -> Unit) {
    val c = LocalNoteColors.current
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Choose the folder where your notes live — for example the folder Syncthing syncs.",
            style = noteText(15.sp, color = c.textPreview, lineHeight = 22.sp),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        PillButton("Choose notes folder", onClick = onPick, modifier = Modifier.fillMaxWidth())
    }
}

/** The grid route: a tapped note opens in the editor route, the sheet's Settings in the settings route. */
@Composable
private fun gridScreen(model: NotesViewModel, nav: NavController) {
    NotesGridScreen(
        model,
        onOpenNote = { note ->
            model.editing = note
            model.setRoute("edit")
            nav.navigate("edit")
        },
        onOpenSettings = { nav.navigate("settings") },
    )
}

@Composable
private fun settingsScreen(model: NotesViewModel, pickFolder: () -> Unit, nav: NavController, state: UiState) {
    SettingsScreen(state.settings, model::setSettings, pickFolder) { nav.popBackStack() }
}

/**
 * The editor route opens the note the request is about: shared text, a new note, or the note
 * to open. Leaving it goes back to the grid, or closes [activity] when nothing is below.
 */
@Composable
private fun editScreen(nav: NavController, model: NotesViewModel, activity: Activity?) {
    val note = remember { model.takeShared() ?: model.takeNew() ?: model.editing }
    val close = {
        model.editing = null
        model.setRoute(null)
        if (!nav.popBackStack()) activity?.finish()
    }
    if (note == null) {
        LaunchedEffect(Unit) { close() }
        return
    }
    EditScreen(model, note.uri.toString(), close)
}

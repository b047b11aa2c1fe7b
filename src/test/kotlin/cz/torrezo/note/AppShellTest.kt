/*
 * Drives MainActivity end to end under Robolectric on a 400×900 dp screen. It covers the first-run
 * folder choice, changing the folder, settings, theme, and the share, new-note and open-note
 * intents. Each test seeds files through the notes rule and starts the activity, either with
 * launch or with a Robolectric controller when later intents must reach it. It then waits on
 * Compose semantics and checks the screen, the files or the persisted URI grants. pick answers the
 * system folder picker by taking the intent the button click just started and returning a result
 * to it, so the click must come first.
 */
package cz.torrezo.note

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 1, 17–20, 23: first run, settings, theme, share / new-note / open-note intents. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class AppShellTest {
    /**
     * Order -2 puts this rule outside the compose rule, so its setup runs first and its teardown
     * last. With chosen = false no folder is picked yet, so every test except the first-run one
     * calls notes.choose() before launching.
     */
    @get:Rule(order = -2) val notes = NotesFolder(chosen = false)
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * When an intent is given it is retargeted at MainActivity with setClass. The scenario is
     * returned open, and callers close it, usually with use.
     */
    private fun launch(intent: Intent? = null): Pair<ActivityScenario<MainActivity>, MainActivity> {
        val s = if (intent == null) ActivityScenario.launch(MainActivity::class.java)
            else ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
        var a: MainActivity? = null
        // onActivity runs its block before returning, so the activity is already captured when the
        // !! below reads it.
        s.onActivity { a = it }
        return s to a!!
    }

    /** Answer the folder picker the click on [button] opens, as the system would. */
    private fun pick(a: Activity, button: String, tree: android.net.Uri?) {
        compose.onNodeWithText(button).performClick()
        compose.waitForIdle()
        // This is the result-expecting intent the click just started; the assertion checks that it
        // is the tree picker and not some other screen.
        val picker = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // A null tree answers RESULT_CANCELED with no data. Otherwise RESULT_OK comes back with
        // the tree Uri as the data, as the picker would send it.
        shadowOf(a).receiveResult(picker.intent,
            if (tree == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, tree?.let { Intent().setData(it) })
    }

    /**
     * Matches substrings across all nodes, so a tile reading "a.txt\napple" counts as showing
     * "apple".
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * The app asks for light status-bar icons on a light theme, so dark is their absence.
     */
    private fun dark(a: Activity) = !WindowCompat.getInsetsController(a.window, a.window.decorView).isAppearanceLightStatusBars
    /** The colour the app draws the text showing [text] in. */
    private fun colour(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // The unmerged tree reaches the Text node itself instead of the merged tile.
        // GetTextLayoutResult fills the list, and the first layout's style colour is the colour
        // drawn.
        compose.onNodeWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts[0].layoutInput.style.color
    }
    /** Grid columns, from the width of the tile showing [text]. */
    private fun columns(a: Activity, text: String) =
        a.window.decorView.width / compose.onNodeWithText(text, substring = true).fetchSemanticsNode().size.width
    /**
     * The editor counts as open only once its "Saved · " status line shows and some node holds
     * exactly text.
     */
    private fun editorOn(text: String) = compose.awaitUntil { shown("Saved · ") && compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun firstRunPicksFolderThenStartsOnGrid() {
        notes.note("a.txt", "apple")
        val (s1, a1) = launch()
        compose.awaitText("Choose notes folder")
        // A cancelled picker must leave the prompt in place and keep asking.
        pick(a1, "Choose notes folder", null) // cancelled: still asking
        compose.waitForIdle()
        assertTrue(shown("Choose notes folder"))
        pick(a1, "Choose notes folder", notes.tree)
        compose.awaitText("apple", substring = true)
        s1.close()
        // The second launch must go straight to the grid, which shows the choice survived the
        // restart.
        launch().first.use {
            compose.awaitText("apple", substring = true)
            assertFalse(shown("Choose notes folder"))
        }
    }

    @Test fun changeNotesFolderReleasesOldGrant() {
        notes.choose()
        notes.note("a.txt", "apple")
        // The second folder with its own note b.txt is registered as storage, and its tree Uri is
        // what the picker will return.
        val other = registerStorage(notes.newFolder("other").also { java.io.File(it, "b.txt").writeText("banana") })
        val (s, a) = launch()
        s.use {
            compose.awaitText("apple", substring = true)
            compose.onNodeWithText("Collections").performClick()
            compose.awaitText("Trash")
            // Entering the trash first means the test also checks that the new folder doesn't
            // inherit the trash view.
            compose.onNodeWithText("Trash").performClick() // picked from the trash view
            compose.awaitText("0 items", substring = true)
            compose.onNodeWithText("Collections").performClick()
            compose.awaitText("Settings")
            compose.onNodeWithText("Settings").performClick()
            compose.awaitText("Change notes folder")
            pick(a, "Change notes folder", other)
            compose.onNodeWithText("Back").performClick()
            compose.awaitText("banana", substring = true)
            assertFalse(shown("apple"))
            // Only the new tree's grant is left persisted, so the old one was released.
            assertEquals(listOf(other), app.contentResolver.persistedUriPermissions.map { it.uri })
            // The new folder opens at its root, not in a trash: a delete there goes to its trash.
            compose.onNodeWithText("banana", substring = true).performTouchInput { longClick() }
            compose.onNodeWithText("Delete").performClick()
            compose.awaitText("Moved 1 item to the trash")
            // Delete moves the note into a .trash folder under the newly picked root, not under
            // the old one.
            assertTrue(java.io.File(notes.root, "other/.trash/b.txt").exists())
        }
    }

    @Test fun settingsApplyAtOnceAndPersist() {
        notes.choose()
        // The age is 400 × 86,400,000 ms = 34,560,000,000 ms. That is far enough back that its
        // tile date can't match the access date set below.
        val modified = tileDate(notes.note("a.txt", "alpha", age = 400L * 86_400_000).lastModified())
        val (s1, a1) = launch()
        compose.awaitUntil { shown(modified) && shown("alpha") } // the preview may come after the tile
        // Accessed (from the opened file's status) is set after the preview's read, which may move it.
        val accessed = LocalDate.of(2022, 6, 15).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
        Files.setAttribute(notes.file("a.txt").toPath(), "lastAccessTime", FileTime.from(accessed))
        // The defaults are 3 columns, a light theme and the light preview colour. The checks below
        // compare against them.
        assertEquals(3, columns(a1, "alpha"))
        assertFalse(dark(a1))
        assertEquals(LightColors.textPreview, colour("alpha"))
        compose.onNodeWithText("Collections").performClick()
        compose.awaitText("Settings")
        compose.onNodeWithText("Settings").performClick()
        compose.awaitText("Columns: 3")
        // The first "−" lowers the column count, from 3 to 2 here.
        compose.onAllNodesWithText("−")[0].performClick()
        compose.onNodeWithText("Dark").performClick()
        compose.onNodeWithText("Accessed").performClick()
        compose.awaitText("Columns: 2")
        // Dark mode must apply while the settings screen is still open, with no restart.
        compose.awaitUntil { dark(a1) }
        compose.onNodeWithText("Back").performClick()
        compose.awaitText("alpha", substring = true)
        assertEquals(2, columns(a1, "alpha"))
        assertEquals(DarkColors.textPreview, colour("alpha"))
        // The tile now shows the file's access time, not its (400 days old) modified time.
        compose.awaitText(tileDate(accessed.toEpochMilli()))
        assertFalse(shown(modified))
        s1.close()
        // A fresh launch must keep all three settings: the columns, dark mode and the access-time
        // date.
        val (s2, a2) = launch()
        s2.use {
            compose.awaitText("alpha", substring = true)
            assertEquals(2, columns(a2, "alpha"))
            compose.awaitUntil { dark(a2) }
            assertEquals(DarkColors.textPreview, colour("alpha"))
            compose.awaitText(tileDate(accessed.toEpochMilli())) // read again on the return
        }
    }

    /**
     * The night qualifier turns on the device's dark mode. With no theme chosen, the app must come
     * up dark.
     */
    @Test @Config(qualifiers = "w400dp-h900dp-night")
    fun systemThemeFollowsDevice() {
        notes.choose()
        notes.note("a.txt", "apple")
        val (s, a) = launch()
        s.use {
            compose.awaitText("apple", substring = true)
            assertTrue(dark(a))
            assertEquals(DarkColors.textPreview, colour("apple"))
        }
    }

    @Test fun shareOpensEditorOnNewNote() {
        notes.choose()
        launch(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Trip").putExtra(Intent.EXTRA_TEXT, "See link")).first.use {
            // The subject and the text are joined by a newline into the new note's body.
            editorOn("Trip\nSee link")
            // Exactly one file exists afterwards, so sharing created the note once.
            assertEquals(listOf("Trip\nSee link"), notes.dir.listFiles()!!.map { it.readText() })
        }
    }

    @Test fun sharedSubjectRules() {
        notes.choose()
        fun share(subject: String, text: String) = launch(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)).first
        // When the text already holds the subject, the subject isn't added again.
        share("Trip", "Trip plan").use { editorOn("Trip plan") } // subject already in the text
        share("  ", "Just text").use { editorOn("Just text") } // blank subject
        notes.note("z.txt", "zebra")
        // A subject with only blank text creates no note. The grid shows and no editor status
        // appears.
        share("Only subject", " ").use {
            compose.awaitText("zebra", substring = true)
            assertFalse(shown("Saved · "))
        }
        // Comparing the folder's contents as a set proves that only the two shared notes were
        // written next to zebra.
        assertEquals(setOf("Trip plan", "Just text", "zebra"), notes.dir.listFiles()!!.map { it.readText() }.toSet())
    }

    @Test fun launcherShortcutOpensEditorOnNewNote() {
        notes.choose()
        val xml = app.resources.getXml(R.xml.shortcuts)
        // The parser moves to the first intent tag, so the test launches exactly what the launcher
        // shortcut would.
        while (xml.name != "intent") xml.next()
        val ns = "http://schemas.android.com/apk/res/android"
        assertEquals(MainActivity::class.java.name, xml.getAttributeValue(ns, "targetClass"))
        val intent = Intent(xml.getAttributeValue(ns, "action"))
        assertEquals(MainActivity.ACTION_NEW_NOTE, intent.action)
        launch(intent).first.use {
            compose.awaitText("Saved · ", substring = true)
            val files = notes.dir.listFiles()!!
            // A single empty file, named unnamed-0001, is the fresh note.
            assertEquals(listOf("unnamed-0001" to ""), files.map { it.name to it.readText() })
        }
    }

    @Test fun openNoteOpensKnownNoteOnly() {
        notes.choose()
        notes.note("a.txt", "apple")
        // Builds a document Uri inside the picked tree for the given document id, as the note
        // widget's intent would carry it.
        fun open(id: String) = Intent(MainActivity.ACTION_OPEN_NOTE, DocumentsContract.buildDocumentUriUsingTree(notes.tree, id))
            .setClass(app, MainActivity::class.java)
        // A Robolectric controller is used instead of ActivityScenario so that newIntent can
        // deliver a second intent later. gone.txt doesn't exist, so the app must stay on the grid.
        val c = Robolectric.buildActivity(MainActivity::class.java, open("local:notes/gone.txt")).setup()
        compose.awaitText("apple", substring = true)
        compose.waitForIdle()
        assertFalse(shown("Saved · "))
        // Nor later: once such a note exists, closing another note doesn't open it.
        notes.note("gone.txt", "ghost")
        compose.onNodeWithText("apple", substring = true).performClick(); editorOn("apple")
        compose.onNodeWithText("Back").performClick()
        // "2 items" confirms that the grid rescanned and now lists gone.txt.
        compose.awaitText("2 items", substring = true)
        compose.waitForIdle()
        assertFalse(shown("Saved · "))
        // The note widget's tap while the app is already open (singleTop: onNewIntent).
        c.newIntent(open("local:notes/a.txt"))
        editorOn("apple")
        // The controller isn't closed by use, so it is torn down by hand.
        c.pause().stop().destroy()
    }

    @Test fun shareWhileEditingOpensOnceEditorCloses() {
        notes.choose()
        notes.note("a.txt", "apple")
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(MainActivity.ACTION_OPEN_NOTE,
            DocumentsContract.buildDocumentUriUsingTree(notes.tree, "local:notes/a.txt")).setClass(app, MainActivity::class.java)).setup()
        editorOn("apple")
        // A share that arrives while a note is being edited is held back. It opens its own new
        // note only after Back closes the current one.
        c.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "later"))
        compose.onNodeWithText("Back").performClick()
        editorOn("later")
        c.pause().stop().destroy()
    }
}

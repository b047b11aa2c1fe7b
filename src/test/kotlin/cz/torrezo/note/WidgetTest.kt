package cz.torrezo.note

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import cz.torrezo.note.stubs.LocalDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class WidgetTest {
    @get:Rule(order = -2) val notes = NotesFolder()
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use takes the shadow of the current test's manager.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Every size subclass is created with the same widget_note layout, so text and shown read the
     * same views.
     */
    private fun addNoteWidget(provider: Class<out NoteWidget> = NoteWidget::class.java) = widgets.createWidget(provider, R.layout.widget_note)
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()
    /**
     * Returns the pair (name, body); an unbound widget shows an empty name.
     */
    private fun shown(id: Int) = text(id, R.id.widget_note_name) to text(id, R.id.widget_note_body)

    /** Tap widget [id] and return the intent it started. */
    private fun tap(id: Int): Intent {
        // Clearing first makes nextStartedActivity return this tap's intent and not an earlier
        // one.
        shadowOf(app).clearNextStartedActivities()
        widgets.getViewFor(id).performClick()
        return shadowOf(app).nextStartedActivity
    }
    /** Wait for [done] with Compose's clock running too: the editor's autosave pause is on it. */
    private fun awaitSaved(done: () -> Boolean) = compose.awaitUntil { compose.mainClock.advanceTimeBy(50); done() }
    private fun uriOf(path: String) = DocumentsContract.buildDocumentUriUsingTree(notes.tree, LocalDocumentsProvider.PREFIX + "notes/$path")
    private fun pathOf(uri: Uri) = DocumentsContract.getDocumentId(uri).removePrefix(LocalDocumentsProvider.PREFIX + "notes/")
    /**
     * A null id leaves the extra out.
     */
    private fun picker(id: Int?) = ActivityScenario.launchActivityForResult<NoteWidgetConfigActivity>(
        Intent(app, NoteWidgetConfigActivity::class.java).apply { if (id != null) putExtra(EXTRA_APPWIDGET_ID, id) })

    @Test fun noteWidgetShowsPickedNoteFollowsEditsAndOpensIt() {
        notes.note("home/shopping", "milk\neggs", age = 60_000)
        notes.note("work", "meeting at 10")
        val id = addNoteWidget()
        picker(id).use { s ->
            compose.awaitText("work")
            // Filtering on "shop" hides "work" and leaves home/shopping.
            compose.onNode(hasSetTextAction()).performTextInput("shop")
            compose.awaitUntil { compose.onAllNodesWithText("work").fetchSemanticsNodes().isEmpty() }
            // Picking a note ends the picker with RESULT_OK and the widget's id.
            compose.onNodeWithText("shopping").performClick()
            assertEquals(Activity.RESULT_OK, s.result.resultCode)
            assertEquals(id, s.result.resultData.getIntExtra(EXTRA_APPWIDGET_ID, -1))
        }
        // The widget shows the file name and the whole body.
        compose.awaitUntil { shown(id) == ("shopping" to "milk\neggs") }

        val open = tap(id)
        assertEquals(MainActivity.ACTION_OPEN_NOTE, open.action)
        // The tap opens MainActivity with ACTION_OPEN_NOTE on the bound note's URI.
        assertEquals("home/shopping", pathOf(open.data!!))
        ActivityScenario.launch<MainActivity>(open).use { sc ->
            lateinit var vm: NotesViewModel
            sc.onActivity { vm = ViewModelProvider(it)[NotesViewModel::class.java] }
            compose.awaitText("milk\neggs")
            compose.onNodeWithText("milk\neggs").performTextReplacement("bread")
            // After the autosave pause the edit is written and the widget redraws.
            awaitSaved { shown(id) == ("shopping" to "bread") }
            // Now that the app has listed the folder, only the save itself can redraw the widget.
            compose.onNodeWithText("bread").performTextReplacement("bread\nbutter")
            awaitSaved { shown(id) == ("shopping" to "bread\nbutter") }
            // A rename through the view model on the main thread; both the name shown and the URI
            // the tap opens must follow it.
            sc.onActivity { vm.renameNote(vm.loadNote(open.data!!)!!, "groceries") }
            compose.awaitUntil { shown(id) == ("groceries" to "bread\nbutter") && pathOf(tap(id).data!!) == "home/groceries" }
        }
    }

    @Test fun widgetsOfEverySizeFollowTheNoteIntoTheTrashBackAndToACollection() {
        notes.note("list", "tea")
        notes.note("home/other", "x")
        val ids = listOf(addNoteWidget(NoteWidgetLarge::class.java), addNoteWidget(NoteWidgetWide::class.java))
        for (id in ids) NoteWidget.bind(app, id, uriOf("list"))
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            fun follows(path: String) = compose.awaitUntil {
                // Every widget's tap URI must follow the note, while its text stays "list" and
                // "tea".
                ids.all { tap(it).data?.let(::pathOf) == path && shown(it) == ("list" to "tea") }
            }
            compose.awaitText("list\ntea")
            // The tile's text is the name and the preview on separate lines.
            compose.onNodeWithText("list\ntea").performTouchInput { longClick() }
            compose.onNodeWithText("Delete").performClick()
            follows(".trash/list")
            compose.onNodeWithText("Undo").performClick()
            follows("list")
            lateinit var vm: NotesViewModel
            sc.onActivity { vm = ViewModelProvider(it)[NotesViewModel::class.java] }
            compose.awaitText("list\ntea") // back in the grid, so it can be selected again,
            compose.awaitUntil { vm.state.value.collections.isNotEmpty() } // and moved once walked
            // The selection is keyed by the document URI's string.
            vm.toggleSelected(uriOf("list").toString())
            // moveSelected needs the collection, which is listed only once the walk is done.
            vm.moveSelected(vm.state.value.collections.single { it.name == "home" })
            follows("home/list")
        }
    }

    @Test fun noteWidgetSaysWhenItIsUnboundEncryptedOrMissing() {
        // Writes the bytes of the hello.age test resource, which the widget reports as encrypted.
        notes.file("secret").writeBytes(javaClass.getResourceAsStream("hello.age")!!.readBytes())
        val id = addNoteWidget()
        // An unbound widget prompts for a choice, and tapping it opens the config activity with
        // the widget's id.
        assertEquals("" to "Tap to choose a note", shown(id))
        val choose = tap(id)
        assertEquals(NoteWidgetConfigActivity::class.java.name, choose.component!!.className)
        assertEquals(id, choose.getIntExtra(EXTRA_APPWIDGET_ID, -1))

        NoteWidget.bind(app, id, uriOf("secret"))
        // refreshAll redraws the widgets so they show the bound note's current state.
        NoteWidget.refreshAll(app)
        assertEquals("secret" to "Encrypted note", shown(id))
        notes.file("secret").delete()
        NoteWidget.refreshAll(app)
        // Once the file is gone, the name is empty and the body says it is missing.
        assertEquals("" to "Note not found", shown(id))
    }

    @Test fun pickerListsEveryNoteNewestFirstAndFiltersByPath() {
        notes.note("zeta", "z")
        notes.note("unnamed-0001", "", age = 10_000)
        notes.file("unnamed-0002").writeBytes(javaClass.getResourceAsStream("hello.age")!!.readBytes())
        notes.file("unnamed-0002").setLastModified(System.currentTimeMillis() - 20_000)
        notes.note("unnamed-0003", "\n  first line\nsecond", age = 30_000)
        notes.note("work/plan", "p", age = 40_000)
        picker(7).use { s ->
            compose.awaitText("plan")
            // The ages run from 0 to 40 s, so newest first puts these in this order. An empty body
            // reads "Empty note", the encrypted file reads "Encrypted note", the first non-blank
            // line is shown trimmed, and work/plan shows as "plan".
            val titles = listOf("zeta", "Empty note", "Encrypted note", "first line", "plan")
            val tops = titles.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
            assertEquals(tops.sorted(), tops)
            // "WORK" matches the path work/plan regardless of case and hides zeta.
            compose.onNode(hasSetTextAction()).performTextInput("WORK")
            compose.awaitUntil { compose.onAllNodesWithText("zeta").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("plan").assertExists()
            // Back with nothing picked cancels.
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            assertEquals(Activity.RESULT_CANCELED, s.result.resultCode)
        }
        // Without a widget id the picker gives up at once.
        picker(null).use { assertEquals(Activity.RESULT_CANCELED, it.result.resultCode) }
    }

    @Test fun newNoteWidgetStartsANewNote() {
        val id = widgets.createWidget(NewNoteWidget::class.java, R.layout.widget_new_note)
        // The tap starts MainActivity with ACTION_NEW_NOTE. The app then creates unnamed-0001 and
        // shows its Name field.
        val start = tap(id)
        assertEquals(MainActivity.ACTION_NEW_NOTE, start.action)
        assertEquals(MainActivity::class.java.name, start.component!!.className)
        ActivityScenario.launch<MainActivity>(start).use {
            compose.awaitText("Name")
            compose.awaitUntil { notes.file("unnamed-0001").exists() }
        }
    }
}

/*
 * Robolectric UI tests that drive the notes grid through Compose semantics (creating and renaming
 * collections, moving, deleting to the trash and undoing, colouring tiles) and then check both the
 * view model state and the real files under the temporary notes folder. Each test seeds files
 * through the NotesFolder rule. The app helper then launches MainActivity, fetches its
 * NotesViewModel and waits for a first listing before running the steps. The small helpers find
 * nodes by their shown text, and awaitUntil and idle move the main looper and Compose clock
 * forward so that background work and timers can land. The last test calls NotesRepository
 * directly, with no UI.
 */
package cz.torrezo.note

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class OrganizeTest {
    /**
     * Order -2 puts this rule outside the compose rule, so storage is registered before the
     * activity starts and the looper is drained after Compose has torn down.
     */
    @get:Rule(order = -2) val notes = NotesFolder()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Builds a new store over the "note_meta" preferences on each read, so asserts see what the
     * app committed; its keys are paths below the notes folder, such as "a.txt" or "job/x.txt".
     */
    private val meta get() = NoteMetaStore(app.getSharedPreferences("note_meta", Context.MODE_PRIVATE))

    /** Start the app on the notes folder and run [block] while it shows the grid. */
    private fun app(block: (ActivityScenario<MainActivity>, NotesViewModel) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            lateinit var vm: NotesViewModel
            // onActivity runs on the main thread, which sets vm before awaitUntil reads it.
            s.onActivity { vm = ViewModelProvider(it)[NotesViewModel::class.java] }
            // Waits for the first listing, so block never starts on an empty grid; a folder with
            // neither notes nor collections would time out here.
            compose.awaitUntil { vm.state.value.items.isNotEmpty() }
            block(s, vm)
        }

    /**
     * Clicks the last matching node, so a label that repeats, such as a menu's "Rename" and the
     * dialog's "Rename" button, reaches the one added last.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().performClick()
    /**
     * Matches by substring because a tile shows its name together with a preview; the long press
     * starts a selection.
     */
    private fun hold(text: String) {
        compose.awaitText(text, substring = true)
        compose.onNodeWithText(text, substring = true).performTouchInput { longClick() }
    }
    /**
     * A plain click, which adds a tile to a selection that a hold has already started.
     */
    private fun pick(text: String) {
        compose.awaitText(text, substring = true)
        compose.onNodeWithText(text, substring = true).performClick()
    }
    /**
     * Aims at the last text field, the open dialog's field, and replaces rather than appends, so a
     * prefilled name is overwritten.
     */
    private fun type(text: String) = compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
    private fun gone(text: String, substring: Boolean = false) =
        compose.awaitUntil { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }
    /**
     * Advances the Robolectric main looper clock by ms, which runs delayed posts such as the undo
     * bar's timer, and then lets Compose settle.
     */
    private fun idle(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); compose.waitForIdle() }
    /**
     * Checks once without waiting, matching the whole text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun newCollectionOpensAndRenamesFromTitleAndDock() {
        notes.note("a.txt", "alpha")
        app { s, vm ->
            tap("New collection")
            type("  My Ideas ")
            tap("Create")
            // "  My Ideas " is slugged with lowercasing: trimmed, the space becomes one hyphen and
            // the letters go lower case, giving "my-ideas".
            compose.awaitUntil { vm.state.value.current?.path == "my-ideas" }
            assertTrue(notes.file("my-ideas").isDirectory)
            compose.awaitText("0 items", substring = true)
            tap("my-ideas") // the header title
            compose.awaitText("Rename collection")
            type("Big Plans")
            tap("Rename")
            compose.awaitUntil { vm.state.value.current?.path == "big-plans" }
            assertFalse(notes.file("my-ideas").exists())
            assertTrue(notes.file("big-plans").isDirectory)
            // Back leaves the collection for the root grid, where big-plans is a tile that can be
            // held.
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            hold("big-plans")
            // This first "Rename" is the held tile's action, and the second one below is the
            // dialog's confirm button.
            tap("Rename")
            type("Old Stuff")
            tap("Rename")
            compose.awaitUntil { notes.file("old-stuff").isDirectory }
            assertFalse(notes.file("big-plans").exists())
            compose.awaitText("old-stuff")
        }
    }

    @Test fun moveTwoNotesIntoACollectionAndOneBackToTheRoot() {
        notes.note("a.txt", "alpha")
        notes.note("b.txt", "beta")
        notes.note("c.txt", "gamma")
        notes.note("work/w.txt", "in work")
        notes.note("home/h.txt", "at home")
        app { _, vm ->
            compose.awaitUntil { vm.state.value.collections.size == 2 } // walked: the sheet can list them
            hold("a.txt")
            pick("b.txt")
            tap("Move to…")
            compose.awaitText("Move 2 items to…")
            // The sheet leaves out the folder that is open, here the root, which is shown under
            // the notes folder's name.
            assertTrue(shown("home") && !shown("notes")) // the other collections, not the open root
            tap("work")
            compose.awaitUntil { notes.file("work/a.txt").exists() && notes.file("work/b.txt").exists() }
            assertFalse(notes.file("a.txt").exists() || notes.file("b.txt").exists())
            assertTrue(notes.file("c.txt").exists())
            // Once the sheet has closed, "work" is the collection tile, and tapping it opens the
            // collection.
            tap("work")
            compose.awaitText("w.txt", substring = true)
            hold("a.txt")
            tap("Move to…")
            compose.awaitText("Move 1 item to…")
            // Inside work, the sheet offers home and the root but not work itself.
            assertTrue(shown("home") && !shown("work"))
            tap("notes") // the root, by the notes folder's name
            compose.awaitUntil { notes.file("a.txt").exists() && !notes.file("work/a.txt").exists() }
            compose.awaitUntil { vm.state.value.items.size == 2 } // b.txt and w.txt are left
        }
    }

    @Test fun deleteMovesToTrashAndUndoBringsItBack() {
        notes.note("a.txt", "alpha")
        app { _, _ ->
            hold("a.txt")
            tap("Delete")
            compose.awaitText("Moved 1 item to the trash")
            assertTrue(notes.file(".trash/a.txt").exists())
            assertFalse(notes.file("a.txt").exists())
            // Uses a substring because the tile text holds the preview as well as the file name.
            gone("a.txt", substring = true)
            tap("Undo")
            compose.awaitText("a.txt", substring = true)
            assertTrue(notes.file("a.txt").exists())
            assertFalse(notes.file(".trash/a.txt").exists())
            // Undo also dismisses the bar.
            assertFalse(shown("Moved 1 item to the trash"))
        }
    }

    @Test fun deleteInTheTrashAsksThenDeletesForGood() {
        notes.note("a.txt", "alpha")
        notes.note(".trash/old.txt", "stale")
        app { _, vm ->
            tap("Collections")
            tap("Trash")
            compose.awaitText("old.txt", substring = true)
            assertTrue(vm.state.value.inTrash)
            hold("old.txt")
            // In the trash, the menu offers a restore in place of a move.
            assertTrue(shown("Restore to…"))
            tap("Delete")
            compose.awaitText("Delete 1 item for good?")
            assertTrue(notes.file(".trash/old.txt").exists()) // nothing happens before confirming
            // The second "Delete" is the confirm dialog's button, which tap reaches through
            // onLast.
            tap("Delete")
            compose.awaitUntil { !notes.file(".trash/old.txt").exists() }
            // A permanent delete shows no undo bar.
            assertFalse(shown("Moved 1 item to the trash"))
            assertTrue(notes.file("a.txt").exists())
        }
    }

    @Test fun colourTwoNotesTintsTilesAndLastsARestart() {
        notes.note("a.txt", "alpha")
        notes.note("b.txt", "beta")
        notes.note("c.txt", "gamma")
        // Colours are indices into TileColourNames, and the uncoloured c.txt reads 0.
        val green = TileColourNames.indexOf("Green")
        fun colours(vm: NotesViewModel) =
            vm.state.value.items.filterIsInstance<NoteItem>().associate { it.note.name to it.colour }
        app { _, vm ->
            hold("a.txt")
            pick("b.txt")
            tap("Colour")
            compose.awaitText("Tile colour")
            // the swatches: the sheet's 32 dp round buttons, in palette order
            val px = app.resources.displayMetrics.density * 32
            // The swatches carry no text, so they are found by size: clickable nodes whose width
            // is within 1 px of 32 dp (density × 32), sorted by top and then by left into palette
            // order, and the node at index green is clicked by its id.
            compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
                .filter { it.size.width.toFloat() in px - 1..px + 1 }
                .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))[green]
                .let { n -> compose.onNode(SemanticsMatcher("swatch") { it.id == n.id }).performClick() }
            // Only the two selected notes change colour.
            compose.awaitUntil { colours(vm) == mapOf("a.txt" to green, "b.txt" to green, "c.txt" to 0) }
            assertEquals(green, meta["a.txt"].colour)
            assertEquals(green, meta["b.txt"].colour)
            assertEquals(0, meta["c.txt"].colour)
        }
        // A second launch reads the colours back from the meta store, so they outlast a restart.
        app { _, vm ->
            compose.awaitUntil { colours(vm) == mapOf("a.txt" to green, "b.txt" to green, "c.txt" to 0) }
        }
    }

    @Test fun slugifyRules() {
        // Each case shows a rule. Runs of spaces collapse into one hyphen and lowercase = true
        // lowers the letters. Slashes also become hyphens, with case kept and leading and trailing
        // separators dropped. Mixed runs of hyphens, spaces and tabs collapse into one hyphen.
        assertEquals("my-ideas", NotesRepository.slugify("  My   Ideas ", lowercase = true))
        assertEquals("Work-2024-Q1", NotesRepository.slugify("/Work / 2024/Q1-/"))
        assertEquals("a-b", NotesRepository.slugify("--a -\t- b--"))
        assertEquals("", NotesRepository.slugify(" / - "))
    }

    @Test fun undoBarLastsSixSecondsFromTheLatestDelete() {
        notes.note("a.txt", "alpha")
        notes.note("b.txt", "beta")
        app { _, vm ->
            hold("a.txt")
            tap("Delete")
            compose.awaitText("Moved 1 item to the trash")
            idle(4_000)
            hold("b.txt")
            tap("Delete")
            // The new delete replaces the undo with one that holds only b.txt.
            compose.awaitUntil { vm.state.value.undo?.items?.singleOrNull()?.uri?.path?.endsWith("b.txt") == true }
            Thread.sleep(100); compose.waitForIdle() // the worker posts the timer just after the new undo
            // Timeline: the first delete is at 0 and the second at about 4,000 ms. By 9,800 ms the
            // first delete's 6,000 ms have passed, so the bar is still up only if the second
            // delete restarted the timer.
            idle(5_800) // past the first delete's 6 s: a new delete restarts the timer
            assertTrue(shown("Undo"))
            // Another 400 ms makes 6,200 ms after the second delete, past its 6 s.
            idle(400)
            assertFalse(shown("Undo"))
            // When the bar runs out, both files stay in the trash.
            assertTrue(notes.file(".trash/a.txt").exists() && notes.file(".trash/b.txt").exists())
        }
    }

    @Test fun newCollectionWithATakenName() {
        notes.note("my-ideas/x.txt", "x")
        app { _, vm ->
            tap("New collection")
            type("My Ideas")
            tap("Create")
            // The test waits for current to be set before reading the name the folder was really
            // given.
            compose.awaitUntil { vm.state.value.current != null }
            // my-ideas is taken: the folder the provider made is opened, under its own name
            assertEquals("my-ideas (1)", vm.state.value.current!!.path)
            compose.awaitText("my-ideas (1)")
        }
    }

    @Test fun tileColoursFollowRenamesMovesAndDeletes() {
        notes.note("work/x.txt", "x")
        notes.note("workshop/y.txt", "y")
        notes.note("a.txt", "a")
        val store = meta
        val repo = NotesRepository(app.contentResolver, notes.tree, null, store)
        for (p in listOf("work/x.txt", "workshop/y.txt", "a.txt")) store[p] = NoteMeta(colour = 3)
        // "work" and "workshop" share a prefix, so the rename below must rewrite only keys under
        // "work/".
        val work = repo.collections().first { it.path == "work" }
        val job = repo.renameCollection(work, "Job")
        val a = repo.children(repo.root).first { it.name == "a.txt" }
        // a.txt is moved into job and then trashed from there, with Doc wrapping the URI the move
        // returned, so its key passes through job/ and ends as ".trash/a.txt".
        repo.trashDoc(Doc(repo.move(a, repo.root, job), "a.txt", false, 0, 0), job)
        // The keys follow the rename and the move-then-trash, and workshop/y.txt is untouched.
        assertEquals(setOf("job/x.txt", "workshop/y.txt", ".trash/a.txt"), store.all().keys)
        // Deleting the trashed document for good drops its key.
        repo.deleteDoc(repo.children(repo.trash(false)!!.uri).single())
        assertEquals(setOf("job/x.txt", "workshop/y.txt"), store.all().keys)
    }
}

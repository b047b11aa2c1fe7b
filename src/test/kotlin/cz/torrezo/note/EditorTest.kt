/*
 * Exercises the note editor the way a user reaches it: each test seeds files, launches
 * MainActivity, opens a tile from the grid, then edits through Compose semantics while checking
 * the files on disk. Compose effects run on a StandardTestDispatcher, and advancing the main clock
 * lets a test stop autosave between its unsaved and saved states. Helpers find the editor's parts
 * by semantics: settable text fields in the order name, body, then passphrases; passphrase fields
 * by the Password key; colour swatches as clickable nodes with no role or text. Later tests cover
 * link detection and age encryption, including opening an existing age file.
 */
package cz.torrezo.note

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.style.TextDecoration
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The editor (jobs 6–9) as the app opens it: grid → tile → editor, on the storage stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class EditorTest {
    @get:Rule(order = -2) val notes = NotesFolder() // outside the compose rule: see NotesFolder.after
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher(TestCoroutineScheduler()))

    /**
     * Index 0 is the note's name and index 1 its body, which the body property and the rename step
     * rely on.
     */
    private val fields get() = compose.onAllNodes(hasSetTextAction()) // name, body, then any passphrase fields
    private val body get() = fields[1]
    private val passwords get() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
    /**
     * Clickable nodes with no role, text or editable text. This rules out the toggles, buttons and
     * fields, which leaves the colour swatches.
     */
    private val swatch = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.EditableText)
    /**
     * Unwrapped lines give the body a horizontal scroll range, so matching this means wrapping is
     * off.
     */
    private val sideways = SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)
    private fun text() = body.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    /**
     * The first text layout of the body, used to find where the link sits on screen.
     */
    private fun layout() = mutableListOf<TextLayoutResult>()
        .also { body.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0]
    private fun bodyLeft() = body.fetchSemanticsNode().boundsInRoot.left
    private fun drag(fromX: Float, toX: Float) = // across the note's text
        compose.onAllNodes(isRoot())[0].performTouchInput { swipe(Offset(fromX, 450f), Offset(toX, 450f)) }
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun open(title: String) {
        // Waiting for Back to disappear makes sure the grid is showing before a tile is tapped.
        compose.awaitUntil { !shown("Back") && shown(title) } // on the grid
        compose.onNodeWithText(title, substring = true).performClick()
        compose.awaitText("Back")
    }
    private fun back() {
        compose.onNodeWithText("Back").performClick()
        compose.awaitUntil { !shown("Back") }
    }
    private fun launch(title: String? = null, test: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { title?.let(::open); test(it) }

    @Test fun editAutosavesThenRenamesOnClose() {
        notes.note("a.txt", "a longer first draft")
        launch("a.txt") {
            compose.awaitUntil { text() == "a longer first draft" }
            body.performTextReplacement("short")
            // 300 ms is short of the 500 ms delay, so the status must read Unsaved and the file
            // must still hold the old text.
            compose.mainClock.advanceTimeBy(300) // autosave waits 0.5 s
            compose.awaitText("Unsaved · notes")
            assertEquals("a longer first draft", notes.file("a.txt").readText())
            compose.awaitUntil { notes.file("a.txt").readText() == "short" }
            compose.awaitText("Saved · ${tileDate(notes.file("a.txt").lastModified())} · notes")
            // The rename takes effect only on close: "Shopping list" becomes the file
            // Shopping-list, and a.txt is gone.
            fields[0].performTextReplacement("Shopping list")
            back()
            assertFalse(notes.file("a.txt").exists())
            assertEquals("short", notes.file("Shopping-list").readText())
        }
    }

    @Test fun newNoteLeftEmptyIsDiscardedOnCloseButKeptWithText() = launch {
        compose.awaitText("New note")
        compose.onAllNodesWithText("New note")[0].performClick()
        compose.awaitText("Back")
        // Opening a new note creates the file unnamed-0001 at once.
        assertEquals(listOf("unnamed-0001"), notes.dir.list()!!.toList())
        it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() } // system back
        // Closing with an empty body deletes that file again.
        compose.awaitUntil { !shown("Back") && notes.dir.list()!!.isEmpty() }
        compose.onAllNodesWithText("New note")[0].performClick()
        compose.awaitUntil { fields.fetchSemanticsNodes().size == 2 }
        body.performTextReplacement("milk")
        // A swipe to the right closes the editor, and because the body has text the file is kept.
        drag(50f, 390f) // swipe right closes
        compose.awaitUntil { !shown("Back") }
        assertEquals("milk", notes.file("unnamed-0001").readText())
    }

    @Test fun toolsToggleAndInsertDateOverTheSelection() {
        notes.note("a.txt", "abcdef")
        launch("a.txt") {
            compose.awaitUntil { text() == "abcdef" }
            body.assert(sideways)
            val plainLeft = bodyLeft()
            // Selects offsets 1 until 3, which is "bc" in "abcdef".
            body.performTextInputSelection(TextRange(1, 3))
            // A swipe from right to left opens the Tools panel.
            drag(350f, 50f)
            compose.awaitText("Tools")
            compose.onAllNodes(isToggleable())[0].performClick() // Line numbers
            compose.onAllNodes(isToggleable())[1].performClick() // Wrap lines
            compose.onAllNodes(swatch)[2].performClick() // tile colour
            // Line numbers push the body to the right, and wrapping removes its sideways
            // scrolling.
            compose.awaitUntil { bodyLeft() > plainLeft && !sideways.matches(body.fetchSemanticsNode()) }
            compose.onNodeWithText("Date").performClick()
            compose.awaitUntil { !shown("Tools") }
            // Date replaces the selected "bc" with a yyyy-MM-dd date, leaving "a", the date, then
            // "def".
            assertTrue(text(), text().matches(Regex("a\\d{4}-\\d\\d-\\d\\ddef")))
            back()
            // The third swatch stores colour 2 on the note, as read from the view model's single
            // item.
            it.onActivity { a -> assertEquals(2, (ViewModelProvider(a)[NotesViewModel::class.java].state.value.items.single() as NoteItem).colour) }
            open("a.txt") // the toggles are remembered
            compose.awaitUntil { fields.fetchSemanticsNodes().size == 2 }
            assertTrue(bodyLeft() > plainLeft && !sideways.matches(body.fetchSemanticsNode()))
        }
    }

    @Test fun linkIsUnderlinedAndOpensOnTap() {
        // The link starts a line: under Robolectric's stand-in text metrics a line's offsets map
        // only to its two ends, so a tap can land on a link only there.
        notes.note("a.txt", "see\nwww.example.org.")
        launch("a.txt") {
            compose.awaitUntil { text().isNotEmpty() }
            val l = layout()
            val link = l.layoutInput.text.spanStyles.single { it.item.textDecoration == TextDecoration.Underline }
            assertEquals(4 to 19, link.start to link.end)
            val line = l.getLineForOffset(4)
            // Taps 2 px inside the link's first character, at the middle height of its line.
            body.performTouchInput { click(Offset(l.getBoundingBox(4).left + 2, (l.getLineTop(line) + l.getLineBottom(line)) / 2)) }
            compose.waitForIdle()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started?.action)
            // The www link opens with https added in front.
            assertEquals("https://www.example.org", started.dataString)
        }
    }

    @Test fun findLinksDropsTrailingPunctuationAndCompletesWww() {
        assertEquals(
            listOf(4..18 to "https://www.example.org", 24..42 to "https://x.org/a?b=1", 46..56 to "http://y.io"),
            findLinks("see www.example.org. or https://x.org/a?b=1, (http://y.io)!"),
        )
    }

    @Test fun encryptReopenAndUnlock() {
        notes.note("a.txt", "secret plan")
        launch("a.txt") {
            compose.awaitUntil { text() == "secret plan" }
            compose.onNodeWithText("Encrypt").performClick()
            // Two passphrase fields appear: the passphrase and its repeat.
            compose.awaitUntil { passwords.fetchSemanticsNodes().size == 2 }
            passwords[0].performTextReplacement("correct horse")
            passwords[1].performTextReplacement("correct horse")
            // The last "Encrypt" node is the dialog's confirm button, not the toolbar entry that
            // opened it.
            compose.onAllNodesWithText("Encrypt").onLast().performClick()
            compose.awaitUntil { compose.onAllNodesWithText("Encrypted").fetchSemanticsNodes().isNotEmpty() }
            // Once saved, the file begins with the age header line, so the note is stored
            // encrypted.
            assertTrue(notes.file("a.txt").readText().startsWith("age-encryption.org/v1\n"))
            back()
            unlock("a.txt", "correct horse")
            assertEquals("secret plan", text())
        }
    }

    /** Open the encrypted note [title]: a wrong passphrase first, then [passphrase]. */
    private fun unlock(title: String, passphrase: String) {
        open(title)
        // A locked note shows a single passphrase field instead of the body.
        compose.awaitUntil { passwords.fetchSemanticsNodes().size == 1 }
        passwords[0].performTextReplacement("wrong")
        compose.onNodeWithText("Unlock").performClick()
        compose.awaitUntil { shown("Wrong passphrase") }
        passwords[0].performTextReplacement(passphrase)
        compose.onNodeWithText("Unlock").performClick()
        // The unlock is complete when no passphrase field is left and the name and body fields are
        // back.
        compose.awaitUntil { passwords.fetchSemanticsNodes().isEmpty() && fields.fetchSemanticsNodes().size == 2 }
    }

    @Test fun ageFileOpensSavesEncryptedAndDecryptsOff() {
        val age = javaClass.getResourceAsStream("hello.age")!!.readBytes()
        notes.file("hello.age").writeBytes(age)
        launch {
            unlock("hello.age", "test passphrase")
            assertEquals("Hello from age 1.1.1.\n", text())
            body.performTextReplacement("Hello again")
            // 1500 ms is short of the 2 s delay, so the file must still hold the original age
            // bytes.
            compose.mainClock.advanceTimeBy(1500) // encrypted autosave waits 2 s
            compose.awaitText("Unsaved · notes")
            assertTrue(notes.file("hello.age").readBytes().contentEquals(age))
            compose.awaitUntil { shown("Saved ·") }
            // The autosave re-encrypts with the passphrase used to unlock.
            assertEquals("Hello again", String(AgeCrypto.decrypt(notes.file("hello.age").readBytes(), "test passphrase".toCharArray())))
            // Tapping "Encrypted" turns encryption off. The file is then rewritten as plain text
            // under the same name, hello.age.
            compose.onNodeWithText("Encrypted").performClick()
            compose.awaitUntil { compose.onAllNodesWithText("Encrypt").fetchSemanticsNodes().isNotEmpty() }
            assertEquals("Hello again", notes.file("hello.age").readText())
        }
    }
}

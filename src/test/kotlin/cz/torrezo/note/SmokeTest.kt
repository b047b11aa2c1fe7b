package cz.torrezo.note

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class SmokeTest {
    @get:Rule val notes = NotesFolder()
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun gridShowsNotes() {
        notes.note("a.txt", "hello")
        notes.note("work/c.txt", "two")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("work")
            compose.awaitText("hello", substring = true)
        }
    }
}

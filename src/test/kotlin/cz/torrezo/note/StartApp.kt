package cz.torrezo.note

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (surefire leaves it out unless asked for by name):
 * `mvn -q test -Dtest=StartApp -Dnotes=/path/to/folder`. It registers the storage stand-in on
 * the folder, launches MainActivity under Robolectric, answers the folder picker with the folder,
 * waits for the grid, prints the tile titles and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val folder = File(System.getProperty("notes") ?: error("name the notes folder: -Dnotes=/path/to/folder"))
        require(folder.isDirectory) { "$folder is not a folder" }
        val tree = registerStorage(folder)
        // The host is in touch mode, as a touched phone is.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        val activity = compose.activity
        compose.onNodeWithText("Choose notes folder").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        val vm = ViewModelProvider(activity)[NotesViewModel::class.java]
        compose.awaitUntil { vm.state.value.items.isNotEmpty() }
        compose.awaitUntil { vm.state.value.items.none { it is NoteItem && !it.note.previewLoaded } }
        println("${vm.state.value.rootName}: ${countOf(vm.state.value.items.size, "item")}")
        for (item in vm.state.value.items) println(
            when (item) {
                is NoteItem -> titleOf(item.subPath, item.note.displayName) + "  (" + item.note.preview.lineSequence().first() + ")"
                is CollectionItem -> "${item.collection.name}/  (${countOf(item.collection.noteCount, "note")})"
            },
        )
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val png = File("target/start.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }
}

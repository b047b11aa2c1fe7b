package cz.torrezo.note

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * A notes folder `notes/` served by the storage stand-in. With [chosen] it is already the
 * app's granted notes folder, as after the first run.
 */
class NotesFolder(private val chosen: Boolean = true) : TemporaryFolder() {
    lateinit var dir: File
    lateinit var tree: Uri

    override fun before() {
        super.before()
        // Lifecycle keeps its first AndroidViewModelFactory, and with it the first test's
        // Application, in a static: drop it so this test's view models get this test's one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // The tests tap as a user does: the host is in touch mode, as a touched phone is.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        dir = newFolder("notes")
        tree = registerStorage(dir)
        if (chosen) choose()
    }

    /** Make this folder the app's granted notes folder, as the first run's pick does. */
    fun choose() {
        app.contentResolver.takePersistableUriPermission(
            tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        app.getSharedPreferences("note", Context.MODE_PRIVATE).edit().putString("root_tree_uri", tree.toString()).commit()
    }

    /**
     * Runs the main looper's last messages. Outside the compose rule (a lower rule order) this
     * comes after Compose's teardown, whose last state writes post the global snapshot's apply to
     * this looper; dropped by the next test's looper reset, every later test would hang "not idle".
     */
    override fun after() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        super.after()
    }

    /** Write [text] to [path] below the notes folder, [age] ms old. */
    fun note(path: String, text: String = "", age: Long = 0): File =
        File(dir, path).apply { parentFile!!.mkdirs(); writeText(text); setLastModified(System.currentTimeMillis() - age) }

    fun file(path: String) = File(dir, path)
}

/**
 * Let the app's background work and the main looper's delayed tasks (debounces, timers) run
 * until [done], advancing the looper clock in small steps.
 */
fun ComposeTestRule.awaitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        mainClock.advanceTimeByFrame()
        Thread.sleep(10)
    }
}

/** Wait until [text] is shown. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    awaitUntil { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/*
 * Tests the note grid through MainActivity, then NotesRepository on its own. start launches the
 * activity, captures its NotesViewModel into vm, and waits until the first listing has items and
 * every note's preview has loaded. Tests therefore read items or names only after start. Tests
 * drive the UI with text and semantics matchers, or call the view model's setters and read its
 * state. held polls a condition while Compose settles without moving the looper clock ahead, so
 * debounced rescans and the poll run only when a test idles the looper itself. The final tests
 * build repositories on the tree to check path mapping and the previews cache file.
 */
package cz.torrezo.note

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import cz.torrezo.note.stubs.LocalDocumentsProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 2, 3, 4, 5, 10, 11, 12 (the grid) through MainActivity, then the rules under them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class GridTest {
    @get:Rule(order = -2) val notes = NotesFolder()
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var vm: NotesViewModel
    private val items get() = vm.state.value.items

    /** Three notes at the root (c newest, a oldest) and a collection `work` holding two. */
    private fun folder() {
        // The last argument is each note's age in ms. Ages of 3, 2 and 1 s make c the newest and a
        // the oldest.
        notes.note("a.txt", "one", 3_000); notes.note("b.txt", "bee", 2_000); notes.note("c.txt", "sea", 1_000)
        notes.note("work/d.txt", "two", 5_000); notes.note("work/e.txt", "eee", 6_000)
        // The collection's own time is set 9 s back, older than every root note, so newest first
        // puts work last and oldest first puts it first.
        notes.file("work").setLastModified(System.currentTimeMillis() - 9_000)
    }

    private fun start() = ActivityScenario.launch(MainActivity::class.java).also { s ->
        s.onActivity { vm = ViewModelProvider(it)[NotesViewModel::class.java] }
        // Waiting for every preview means tile texts and names() are stable when a test starts
        // checking.
        compose.awaitUntil { items.isNotEmpty() && items.none { it is NoteItem && !it.note.previewLoaded } }
    }

    private fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun tile(name: String) = compose.onNodeWithText(name, substring = true)
    /**
     * A collection tile carries the content description "Collection", which tells it apart from a
     * note or a row with the same name.
     */
    private val work = hasText("work") and hasContentDescription("Collection")
    /**
     * A row in the Collections sheet shows a collection's name and its count, and the filter
     * excludes the grid's own tile.
     */
    private fun row(name: String, n: String) = compose.onNode(hasText(name) and hasText(n) and !hasContentDescription("Collection"))
    /**
     * The lazy grid is the node that offers scroll-to-index.
     */
    private fun grid() = compose.onNode(hasScrollToIndexAction())
    private fun at(n: Int, sort: String = "newest first") = compose.awaitText("${countOf(n, "item")} · $sort")
    /**
     * Notes give their sub path and collections an empty one. A deep search hit then names itself
     * by path, such as work/d.txt, while root items give plain names such as a.txt or work.
     */
    private fun names() = items.map { titleOf((it as? NoteItem)?.subPath ?: "", it.sortName) }
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun shown(text: String) = has(hasText(text, substring = true))

    /** Wait for [done] with the looper clock held: no debounce, delay or poll comes due meanwhile. */
    private fun held(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // The timeout is 30 s of wall time. waitForIdle runs only work that is already due, and
        // the 10 ms sleep lets background reads finish.
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; compose.waitForIdle(); Thread.sleep(10) }
    }

    @Test fun browse() {
        folder()
        start().use {
            // The work tile must show its count of 2 before the rest is checked.
            compose.awaitUntil { has(work and hasText("2")) }
            // Tiles read "name\npreview". The header shows the root name "notes" and the item
            // count, and a tile shows its date.
            for (t in listOf("a.txt\none", "b.txt\nbee", "c.txt\nsea", "notes", "4 items · newest first",
                tileDate(notes.file("a.txt").lastModified()))) assertTrue(t, shown(t))
        }
    }

    @Test fun warmStartFromCache() {
        notes.note("a.txt", "alpha")
        val cache = File(app.cacheDir, "previews.json")
        // Waits until previews.json holds the preview, so the next launch has something to start
        // from.
        start().use { compose.awaitUntil { cache.exists() && "alpha" in cache.readText() } }
        // With the file deleted, the scan would drop the tile, so seeing it proves that the cache
        // was used.
        notes.file("a.txt").delete()
        // The first scan is debounced, so with the clock held the grid can only come from previews.json.
        ActivityScenario.launch(MainActivity::class.java).use { held { shown("a.txt\nalpha") } }
    }

    @Test fun changesOnDiskAppear() {
        notes.note("a.txt", "one")
        // The document Uri of the tree's root, into which the provider creates b.txt.
        val root = DocumentsContract.buildDocumentUriUsingTree(notes.tree, DocumentsContract.getTreeDocumentId(notes.tree))
        start().use {
            // Another app adds a note through the provider: its change notice rescans after a 0.1 s
            // debounce, which starts once a scan still running is done. Only tasks due that soon run,
            // never the 30 s poll.
            DocumentsContract.createDocument(app.contentResolver, root, "text/plain", "b.txt")
            val looper = shadowOf(Looper.getMainLooper())
            held {
                // The delay until the main looper's next task. Only a task due within 150 ms, such
                // as the 0.1 s debounce, gets idled forward.
                val wait = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
                if (wait in 1..150) looper.idleFor(Duration.ofMillis(wait))
                shown("b.txt")
            }
            // A file written behind the provider's back comes with the 30 s poll.
            notes.note("c.txt", "sea")
            // Idling 30 s fires the poll that finds the file written straight to disk.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            compose.awaitUntil { shown("c.txt\nsea") }
        }
    }

    @Test fun collections() {
        folder()
        start().use { s ->
            compose.onNode(work).performClick(); at(2); compose.awaitText("d.txt\ntwo")
            s.back(); at(4)
            // The "Collections" button: the root and every collection with counts, and the actions.
            tap("Collections"); compose.awaitText("New collection…")
            for (t in listOf("Trash", "Settings")) compose.onNodeWithText(t).assertExists()
            row("notes", "3").assertExists()
            row("work", "2").performClick(); at(2)
            // A swipe right on the grid leaves the collection for the root again.
            grid().performTouchInput { swipeRight() }; at(4)
            // Swiping up on the dock opens the sheet too,
            compose.onNodeWithText("Sort").performTouchInput { swipe(center, center - Offset(0f, 300f)) }
            compose.awaitText("New collection…"); row("work", "2").performClick(); at(2)
            // and so does pulling up on a grid that can't scroll further; the root row goes up.
            grid().performTouchInput { swipe(center, Offset(centerX, top + 20f)) }
            compose.awaitText("New collection…"); row("notes", "3").performClick(); at(4)
        }
    }

    @Test fun newNote() {
        folder()
        start().use {
            compose.onNode(work).performClick(); at(2)
            // A new note inside work is created in that folder as unnamed-0001.
            val created = notes.file("work/unnamed-0001")
            fun opens() {
                // The editor's status line names the note's collection, so "· work" shows it
                // opened there.
                compose.awaitUntil { created.exists() && shown("· work") } // the editor's status line
                tap("Back"); compose.awaitUntil { !created.exists() } // left empty: dropped
                at(2)
            }
            // There are two ways in: the icon with the "New note" description and the tile
            // labelled "New note".
            compose.onNode(hasContentDescription("New note")).performClick(); opens()
            compose.onNode(hasText("New note") and !hasContentDescription("New note")).performClick(); opens()
            // Cells: d, e, New note / New collection, (empty). While the search field has focus,
            // a tap there only drops it.
            fun tapEmpty() = compose.onNode(hasText("New collection") and hasClickAction())
                .performTouchInput { click(Offset(width * 1.5f + 12.dp.toPx(), height / 2f)) }
            compose.onNode(hasSetTextAction()).performClick()
            // The first tap only drops the search field's focus: no note is created and nothing
            // stays focused.
            tapEmpty(); compose.waitForIdle(); assertFalse(created.exists() || has(isFocused()))
            tapEmpty(); opens()
        }
    }

    @Test fun listingShowsFromTheTop() {
        // Ages run from 29 s (note01) down to 10 s (note20), so newest first puts note20 at the
        // top.
        for (i in 1..20) notes.note("note%02d.txt".format(i), age = (30 - i) * 1_000L)
        for (i in 1..20) notes.note("work/w%02d.txt".format(i), age = (30 - i) * 1_000L)
        start().use {
            compose.awaitUntil { shown("note20.txt") && has(work) }
            compose.onNode(work).performClick(); at(20)
            // Lazy cells exist only on screen, so seeing w20 means the collection's listing starts
            // scrolled to the top.
            compose.awaitUntil { shown("w20.txt") }
        }
    }

    @Test fun paste() {
        notes.note("a.txt", "one")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("", "pasted words"))
        start().use {
            // Text copied before the start shows the tile; clearing the clipboard hides it.
            compose.awaitText("Paste")
            // The Paste tile shows only while the clipboard holds text.
            clipboard.clearPrimaryClip(); compose.awaitUntil { !shown("Paste") }
            clipboard.setPrimaryClip(ClipData.newPlainText("", "pasted words")); compose.awaitText("Paste")
            tap("Paste"); compose.awaitUntil { shown("Saved") && shown("pasted words") }
            // A paste becomes a new note named unnamed-0001 holding the clipboard text.
            assertEquals("pasted words", notes.file("unnamed-0001").readText())
        }
    }

    @Test fun search() {
        folder()
        start().use { s ->
            val field = compose.onNode(hasSetTextAction())
            field.performTextInput("two")
            // A search hit inside a collection shows its path, and root notes that don't match
            // disappear.
            compose.awaitUntil { shown("work/d.txt\ntwo") }; at(1); assertFalse(shown("a.txt"))
            tap("Clear search"); at(4); assertFalse(shown("work/d.txt"))
            field.performTextInput("two"); at(1)
            // System back clears the search and returns to all 4 items.
            s.back(); at(4)
        }
    }

    @Test fun sortByNameIsRemembered() {
        folder()
        start().use {
            assertEquals(listOf("c.txt", "b.txt", "a.txt", "work"), names())
            tap("Sort"); tap("name A–Z"); at(4, "name A–Z")
            assertEquals(listOf("a.txt", "b.txt", "c.txt", "work"), names())
        }
        // A fresh launch still sorts by name.
        start().use { at(4, "name A–Z"); assertEquals(listOf("a.txt", "b.txt", "c.txt", "work"), names()) }
    }

    @Test fun selection() {
        folder()
        start().use { s ->
            tile("a.txt").performTouchInput { longClick() }; compose.awaitText("1 selected")
            tile("b.txt").performClick(); compose.awaitText("2 selected")
            tile("a.txt").performClick(); compose.awaitText("1 selected")
            // "Select all" counts the three notes and the collection.
            tap("Select all"); compose.awaitText("4 selected")
            s.back(); at(4)
            // Collections can be selected too.
            compose.onNode(work).performTouchInput { longClick() }; compose.awaitText("1 selected")
            tap("Cancel selection"); at(4)
        }
    }

    @Test fun sortOrders() {
        folder()
        app.getSharedPreferences("note", 0).edit().putString("sort", "NEWEST").commit() // unknown: newest first
        start().use {
            at(4)
            // Sorting applies at once. Oldest first puts work, 9 s old, ahead of a, b and c.
            vm.setSort(SortOrder.DATE_ASC); assertEquals(listOf("work", "a.txt", "b.txt", "c.txt"), names())
            // Descending by name, "work" comes before "c.txt".
            vm.setSort(SortOrder.NAME_DESC); assertEquals(listOf("work", "c.txt", "b.txt", "a.txt"), names())
        }
    }

    @Test fun deepSearchFilters() {
        folder()
        // A third note with "two" sits one level deeper, and an encrypted note also holds "two".
        notes.note("work/deep/x.txt", "two too"); notes.note("lock.txt", "age-encryption.org/v1\ntwo")
        start().use {
            // The query is padded with spaces on purpose. The search finds d.txt and x.txt by
            // their text, but not the encrypted note.
            vm.setQuery(" two ")
            compose.awaitUntil { names().size == 2 }
            assertEquals(setOf("work/d.txt", "work/deep/x.txt"), names().toSet()) // not the encrypted one
            // Later keystrokes filter what the walk found: collections by name, notes by name.
            vm.setQuery("dee"); assertEquals(listOf("work/deep"), items.map { (it as CollectionItem).collection.path })
            vm.setQuery("e.txt"); assertEquals(listOf("work/e.txt"), names())
        }
    }

    @Test fun selectionKeepsOnlyShownKeys() {
        folder()
        start().use {
            // Item keys are document Uri strings, which is why Uri.parse(b) can delete b.txt
            // through the provider.
            val (a, b) = listOf("a.txt", "b.txt").map { n -> items.first { it.sortName == n }.key }
            vm.toggleSelected(a); vm.toggleSelected(b)
            // Deleting through the provider triggers a rescan, and b's key is dropped from the
            // selection once b is no longer shown.
            DocumentsContract.deleteDocument(app.contentResolver, Uri.parse(b))
            compose.awaitUntil { items.size == 3 }
            assertEquals(setOf(a), vm.state.value.selected)
            vm.clearSelection(); vm.setQuery("two"); compose.awaitUntil { items.size == 1 }
            // Select all takes only the one item the search shows.
            vm.selectAll(); assertEquals(setOf(items.single().key), vm.state.value.selected)
        }
    }

    @Test fun pathsFromDocumentIds() {
        notes.note("work/deep/x.txt")
        val r = NotesRepository(app.contentResolver, notes.tree)
        val work = r.children(r.root).single()
        val deep = r.children(work.uri).single()
        val x = r.children(deep.uri).single()
        // A tree picked at the notes folder gives the root path ["notes"].
        assertEquals(listOf("notes"), r.rootPath)
        // Relative paths run from the root: "" for the root itself, "work" for the collection, and
        // the full path for the note.
        assertEquals(listOf("", "work", "work/deep/x.txt"), listOf(r.root, work.uri, x.uri).map(r::relativePath))
        // parentOf gives the root for work and for the root itself, and deep for x.txt.
        assertEquals(listOf(r.root, r.root, deep.uri), listOf(r.root, work.uri, x.uri).map(r::parentOf))
        // The whole volume picked: tree id "local:".
        val vol = NotesRepository(app.contentResolver, DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, "local:"))
        // With the whole volume picked, the root path is ["local"] and the notes folder is a child
        // of it.
        assertEquals(listOf("local"), vol.rootPath)
        val top = vol.children(vol.root).single { it.name == "notes" }
        assertEquals("notes", vol.relativePath(top.uri)); assertEquals(vol.root, vol.parentOf(top.uri))
    }

    @Test fun cacheSaveAndLoad() {
        val file = File(notes.root, "previews.json")
        // s.txt starts with the age header, so it should be cached as encrypted.
        notes.note("a.txt", "alpha"); notes.note("work/s.txt", "age-encryption.org/v1\n")
        val r = NotesRepository(app.contentResolver, notes.tree, file)
        val docs = r.children(r.root); val cols = r.collections()
        val a = docs.first { it.name == "a.txt" }; val s = r.children(cols.single().uri).single()
        // Previews are loaded before saveCache, so the cache holds them.
        r.loadPreview(a); r.loadPreview(s); r.saveCache()
        // A second repository on the same cache file loads everything from it without scanning.
        val w = NotesRepository(app.contentResolver, notes.tree, file).apply { loadCache() }
        assertEquals(docs, w.cachedChildren(w.root)); assertEquals(cols, w.cachedCollections())
        assertEquals("alpha", w.noteOf(a).preview); assertTrue(w.noteOf(s).isEncrypted)
        // A lastModified 1 ms newer no longer matches the cached entry, so its preview would be
        // read again.
        assertFalse(w.hasPreview(a.copy(lastModified = a.lastModified + 1))) // changed since: read again
        file.writeText("{") // a broken cache starts cold
        // Broken JSON leaves nothing cached, and cachedChildren returns null.
        assertNull(NotesRepository(app.contentResolver, notes.tree, file).apply { loadCache() }.cachedChildren(r.root))
    }
}

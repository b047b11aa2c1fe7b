package cz.torrezo.note

import android.app.Application
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update

/**
 * Owns the notes repository and the UI state.
 */
class NotesViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = app.getSharedPreferences("note", Context.MODE_PRIVATE)
    private val metaStore = NoteMetaStore(app.getSharedPreferences("note_meta", Context.MODE_PRIVATE))
    private val resolver = app.contentResolver
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private var repo: NotesRepository? = null
    /** Children of the open collection. */
    internal var docs: List<Doc> = emptyList()
    /** Deep search listing below the open collection. */
    internal var searchHits: List<Found> = emptyList()
    /** Bumped whenever the open collection changes; stale async results compare against it. */
    internal var generation = 0
    /** Caps how many preview reads run at once. */
    internal val previewIo = Dispatchers.IO.limitedParallelism(8)

    /** From the SAF change observer / foreground poll; the value is the scan's force flag.
     *  A burst of notifications is debounced into one rescan. */
    private val rescans = MutableSharedFlow<Boolean>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    init {
        _state.update {
            it.copy(
                sort = runCatching {
                    // valueOf("") throws, as does an unknown stored name, so a missing or outdated
                    // preference falls back to DATE_DESC.
                    SortOrder.valueOf(prefs.getString(KEY_SORT, null) ?: "")
                }.getOrDefault(SortOrder.DATE_DESC),
                settings = loadSettings(),
            )
        }
        val uri = prefs.getString(KEY_ROOT, null)?.let(Uri::parse)
        if (uri != null && hasGrant(uri)) {
            val r = newRepo(uri)
            repo = r
            _state.update {
                it.copy(
                    hasRoot = true,
                    rootName = r.rootPath.last(),
                    rootLocation = r.rootPath.joinToString(" / "),
                )
            }
            // show what is already cached before the first scan
            viewModelScope.launch {
                withContext(Dispatchers.IO, LoadCache(r))
                showCached()
            }
        }
        viewModelScope.launch {
            rescans.debounce(100L).collect(ScanCollector(this@NotesViewModel))
        }
    }

    private fun loadSettings() = runCatching {
        Theme.valueOf(prefs.getString(KEY_THEME, null) ?: "")
    }.getOrDefault(Theme.SYSTEM).let { theme ->
        Settings(
            theme = theme,
            columns = prefs.getInt(KEY_COLUMNS, 3).coerceIn(1, 12),
            previewSp = prefs.getInt(KEY_PREVIEW_SP, 9).coerceIn(8, 32),
            monospace = prefs.getBoolean(KEY_MONO, false),
            timeKind = runCatching {
                TimeKind.valueOf(prefs.getString(KEY_TIME_KIND, null) ?: "")
            }.getOrDefault(TimeKind.MODIFIED),
            gestureHints = prefs.getBoolean(KEY_HINTS, true),
        )
    }

    fun setSettings(s: Settings) {
        // Compared before the state is replaced; after the update the old time kind is gone.
        val timeChanged = s.timeKind != _state.value.settings.timeKind
        prefs.edit()
            .putString(KEY_THEME, s.theme.name)
            .putInt(KEY_COLUMNS, s.columns)
            .putInt(KEY_PREVIEW_SP, s.previewSp)
            .putBoolean(KEY_MONO, s.monospace)
            .putString(KEY_TIME_KIND, s.timeKind.name)
            .putBoolean(KEY_HINTS, s.gestureHints)
            .apply()
        _state.update { it.copy(settings = s) }
        if (timeChanged) {
            // A different time kind changes the time shown on every note, so the grid is redrawn
            // at once and a rescan fetches times it may not have yet.
            publish()
            refresh()
        }
    }

    private fun newRepo(uri: Uri) =
        NotesRepository(
            resolver,
            uri,
            File(getApplication<Application>().cacheDir, "previews.json"),
            metaStore,
        )

    // ------------------------------------------------------------- root

    private fun hasGrant(uri: Uri) =
        resolver.persistedUriPermissions.any {
            // Only a grant with both read and write counts; a read-only grant leaves the app
            // without a root.
            it.uri == uri && it.isReadPermission && it.isWritePermission
        }

    /**
     * Take ownership of a folder the user picked, releasing the grant on the
     * previously chosen one.
     */
    fun setRoot(tree: Uri) {
        // The new grant is taken before the old one is released, so there is always at least one
        // persisted grant.
        resolver.takePersistableUriPermission(
            tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        // takeIf skips the release when the same tree is picked again, which would otherwise drop
        // the grant just taken.
        prefs.getString(KEY_ROOT, null)?.let(Uri::parse)?.takeIf { it != tree }?.run {
            // A failed release is ignored; the new root is still adopted.
            runCatching {
                resolver.releasePersistableUriPermission(
                    this,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }
        }
        prefs.edit().putString(KEY_ROOT, tree.toString()).apply()
        val r = newRepo(tree)
        repo = r
        generation++ // a scan of the old folder still running is stale
        docs = emptyList()
        _state.update {
            it.copy(
                hasRoot = true,
                stack = emptyList(),
                items = emptyList(),
                collections = emptyList(),
                inTrash = false,
                rootName = r.rootPath.last(),
                rootLocation = r.rootPath.joinToString(" / "),
                rootNoteCount = 0,
            )
        }
        refresh()
    }

    private val requireRepo: NotesRepository
        get() = repo ?: error("no notes folder selected")

    private val currentDir: Uri?
        get() = _state.value.current?.uri ?: repo?.root

    /** Render whatever we already know without touching the provider. */
    private fun showCached() {
        val r = repo ?: return
        val uri = currentDir ?: return
        // Cached children are only used when nothing is listed yet, so a fresher listing is never
        // replaced by the cache.
        if (docs.isEmpty()) r.cachedChildren(uri)?.let { docs = it }
        r.cachedCollections()?.let { col -> _state.update { it.copy(collections = col) } }
        publish()
    }

    fun refresh() {
        rescans.tryEmit(true)
    }

    internal fun rescan() {
        rescans.tryEmit(false)
    }

    /**
     * Lists the open directory; with [force] the grid is republished and the
     * collections re-walked even when the listing is unchanged.
     */
    internal suspend fun scan(force: Boolean) {
        val r = repo ?: return
        val dir = currentDir ?: return
        // Snapshot of the generation before any suspension, so each async step below can tell
        // whether its results are still wanted.
        val gen = generation
        val t0 = System.nanoTime()
        // A failed listing of the root is taken to mean the tree is no longer reachable, so the
        // root is forgotten rather than retried; an unreachable collection is left for its parent,
        // and a listing made stale meanwhile is dropped.
        val listing = withContext(Dispatchers.IO, ScanListing(r, dir)).getOrElse {
            if (gen != generation) return
            return if (_state.value.current == null) lostRoot() else goUp()
        }
        // The listing ran off the main thread; if another collection was opened meanwhile, the
        // generation moved on and this result belongs to a directory no longer shown, so it is
        // dropped.
        if (gen != generation) return
        // List equality compares element by element, so any added, removed, reordered or changed
        // entry counts as a change.
        val same = listing == docs
        Log.d(TAG, "listed ${listing.size} entries in ${(System.nanoTime() - t0) / 1_000_000} ms, changed=${!same}")
        docs = listing
        if (!same) widgets()
        if (!same || force) publish()
        if ((!same || force) && _state.value.query.isNotBlank()) gatherSearch()
        val needPreview = listing.filter { !it.isDir && !r.hasPreview(it) }
        loadPreviews(r, needPreview, gen)
        // A fetch cancelled after reading its previews but before publishing them leaves tiles
        // without the previews the cache now holds: show them.
        if (needPreview.isEmpty() && _state.value.items.any { it is NoteItem && !it.note.previewLoaded }) publish()
        loadTimes(r, listing, gen)
        // An unchanged listing with no force flag stops here, so the costly collection walk only
        // runs when something moved or a refresh asked for it.
        if (same && !force) return
        val t1 = System.nanoTime()
        // If the walk fails, the previous collections and counts are kept as they are.
        val cols = withContext(Dispatchers.IO, ScanCollections(r, dir, listing)).getOrNull() ?: return
        Log.d(TAG, "walked ${cols.size} collections in ${(System.nanoTime() - t1) / 1_000_000} ms")
        _state.update { it.copy(collections = cols) }
        publish()
        // Runs only after the new collections have been published, so the grid is never held up by
        // it.
        withContext(Dispatchers.IO, SaveScanCache(r))
    }

    private var previewJob: Job? = null
    private var timesJob: Job? = null

    /** One preview fetch at a time: a new scan cancels the previous one. */
    internal fun loadPreviews(
        r: NotesRepository,
        pending: List<Doc>,
        gen: Int,
    ) {
        // The previous fetch is cancelled even when nothing is pending, so no stale job keeps
        // writing previews after a newer scan.
        previewJob?.cancel()
        if (pending.isEmpty()) return
        previewJob = viewModelScope.launch(
            Dispatchers.IO,
            block = LoadPreviews(pending, gen, this, r),
        )
    }

    internal fun loadTimes(
        r: NotesRepository,
        docs: List<Doc>,
        gen: Int,
    ) {
        // Modified times come with the listing; only other time kinds need separate reads.
        if (_state.value.settings.timeKind == TimeKind.MODIFIED) return // already in the listing
        val timeless = docs.filter { !it.isDir && r.cachedTimes(it) == null }
        timesJob?.cancel()
        if (timeless.isEmpty()) return
        timesJob = viewModelScope.launch(
            Dispatchers.IO,
            block = LoadTimes(timeless, gen, this, r),
        )
    }

    private fun lostRoot() {
        repo = null
        docs = emptyList()
        _state.update { it.copy(hasRoot = false, items = emptyList(), collections = emptyList()) }
    }

    internal fun publish() {
        val r = repo ?: return
        val s = _state.value
        // For an open collection at "a/b", child names become "a/b/name"; at the root there is no
        // prefix.
        val prefix = s.current?.let { "${it.path}/" } ?: ""
        val counts = s.collections.associateBy { it.uri }
        val timeKind = s.settings.timeKind
        val annotations = metaStore.all()
        val all: List<GridItem> =
            docs.map {
                if (it.isDir) {
                    // A subfolder the collection walk has not counted yet shows 0 notes.
                    CollectionItem(Collection(it.uri, prefix + it.name, counts[it.uri]?.noteCount ?: 0, it.lastModified))
                } else {
                    toItem(r, timeKind, annotations, it, "")
                }
            } +
                if (s.query.isBlank()) {
                    emptyList()
                } else {
                    searchHits.map {
                        val doc = it.doc
                        if (doc.isDir) {
                            CollectionItem(
                                Collection(
                                    doc.uri,
                                    prefix + it.subPath + "/" + doc.name,
                                    counts[doc.uri]?.noteCount ?: 0,
                                    doc.lastModified,
                                ),
                                it.subPath,
                            )
                        } else {
                            toItem(r, timeKind, annotations, doc, it.subPath)
                        }
                    }
                }
        val items = all
        // The selection is cut down to keys still on screen, search hits included, so deleted or
        // moved entries can't stay selected.
        val liveKeys = items.map { it.key }.toSet()
        // Notes directly in the root folder.
        val rootNotes = if (s.current == null) {
            docs.count { !it.isDir }
        } else {
            // Away from the root, the cached root listing is used; without it the last known count
            // is kept.
            r.cachedChildren(r.root)?.count { !it.isDir } ?: s.rootNoteCount
        }
        _state.update {
            it.copy(
                items = filterAndSort(items, it),
                selected = it.selected.intersect(liveKeys),
                rootNoteCount = rootNotes,
            )
        }
    }

    private fun toItem(r: NotesRepository, timeKind: TimeKind, annotations: Map<String, NoteMeta>, doc: Doc, subPath: String): NoteItem {
        val meta = annotations[r.relativePath(doc.uri)]
        return NoteItem(r.noteOf(doc), subPath, r.timeOf(doc, timeKind), meta?.colour ?: 0)
    }

    private fun filterAndSort(all: List<GridItem>, s: UiState): List<GridItem> {
        val q = s.query.trim()
        val items = if (q.isBlank()) {
            all
        } else {
            all.filter {
                when (it) {
                    is CollectionItem -> it.collection.name.contains(q, true)
                    is NoteItem ->
                        it.note.displayName?.contains(q, true) == true ||
                            !it.note.isEncrypted && it.note.preview.contains(q, true)
                }
            }
        }
        return when (s.sort) {
            SortOrder.DATE_DESC -> items.sortedWith(NewestFirst())
            SortOrder.DATE_ASC -> items.sortedWith(OldestFirst())
            SortOrder.NAME_ASC -> items.sortedWith(NameAToZ())
            SortOrder.NAME_DESC -> items.sortedWith(NameZToA())
        }
    }

    fun setQuery(q: String) {
        _state.update { it.copy(query = q) }
        when {
            q.isBlank() -> {
                searchJob?.cancel()
                searchHits = emptyList()
            }
            // A non-blank query starts a deep search only when there are no results yet; later
            // keystrokes filter the existing results.
            searchHits.isEmpty() -> gatherSearch()
        }
        publish()
    }

    private var searchJob: Job? = null

    /** Search below the open collection, starting from its subdirectories. */
    private fun gatherSearch() {
        val r = repo ?: return
        val gen = generation
        val dirs = docs.filter { it.isDir }
        searchJob?.cancel()
        searchJob = viewModelScope.launch(
            Dispatchers.IO,
            block = GatherSearch(dirs, gen, this, r),
        )
    }

    fun setSort(sort: SortOrder) {
        prefs.edit().putString(KEY_SORT, sort.name).apply()
        _state.update { it.copy(sort = sort) }
        publish()
    }

    // ------------------------------------------------------------- collections

    fun openCollection(col: Collection?) {
        val stack = _state.value.stack
        val chain = if (col == null) {
            emptyList()
        } else if (col.parentPath == (stack.lastOrNull()?.path ?: "")) {
            stack + col
        } else {
            // Rebuild the breadcrumb from the known collections, keyed by path.
            val known = _state.value.collections.associateBy { it.path }
            // For "a/b/c" the breadcrumb becomes "a", "a/b", "a/b/c"; segments not among the known
            // collections reuse col's uri with a count of 0.
            col.path.split('/').indices.map { i ->
                val path = col.path.split('/').subList(0, i + 1).joinToString("/")
                known[path] ?: if (i == col.path.split('/').lastIndex) col
                else Collection(col.uri, path, 0)
            }
        }
        generation++ // stale async completions compare against this before publishing
        docs = emptyList()
        // Search results belong to the collection being left and are discarded with it.
        searchJob?.cancel()
        searchHits = emptyList()
        val inTrash = col?.let { repo?.isTrash(it.path) } ?: false
        _state.update {
            it.copy(
                stack = chain,
                items = emptyList(),
                query = "",
                selected = emptySet(),
                inTrash = inTrash,
            )
        }
        showCached()
        // The observer is moved to the new directory only while the app is watching.
        if (watching) watch()
        refresh()
    }

    fun goUp() = openCollection(_state.value.stack.dropLast(1).lastOrNull())

    fun createCollection(name: String) {
        val r = requireRepo
        val parent = _state.value.current
        val col = runCatching {
            r.createCollection(parent?.uri ?: r.root, name)
        }.getOrNull() ?: return
        openCollection(
            col.copy(path = parent?.let { "${it.path}/${col.path}" } ?: col.path),
        )
    }

    fun renameCollection(col: Collection, name: String) {
        runCatching { requireRepo.renameCollection(col, name) }
        refresh()
    }

    /** Rename the collection being viewed and reopen it under its new name. */
    fun renameCurrentCollection(name: String) {
        val r = requireRepo
        val col = _state.value.current ?: return
        val uri = runCatching { r.renameCollection(col, name) }.getOrNull() ?: return
        // The same URI means nothing to reopen.
        if (uri == col.uri) return
        // With parentPath "a" and new name "c" this gives "a/c"; at the root the empty parent is
        // dropped, giving "c".
        val path = listOf(col.parentPath, r.relativePath(uri).substringAfterLast('/'))
            .filter { it.isNotEmpty() }
            .joinToString("/")
        openCollection(Collection(uri, path, col.noteCount, col.lastModified))
    }

    fun deleteCollection(col: Collection) {
        val r = requireRepo
        val parent = currentDir ?: r.root
        viewModelScope.launch(Dispatchers.IO) {
            // Inside the trash a delete is final; elsewhere the folder is moved to the trash.
            runCatching {
                if (_state.value.inTrash) r.deleteCollection(col)
                else r.trashDoc(Doc(col.uri, col.name, true, col.lastModified, 0), parent)
            }.onFailure { Log.w(TAG, "delete ${col.path} failed", it) }
            refresh()
        }
    }

    fun openTrash() {
        val r = requireRepo
        viewModelScope.launch {
            val trash = withContext(Dispatchers.IO, ResolveTrash(r)) ?: return@launch
            openCollection(trash)
        }
    }

    // ---------------------------------------------------------------- selection

    fun toggleSelected(key: String) = _state.update {
        it.copy(
            selected =
                if (key in it.selected) it.selected - key else it.selected + key,
        )
    }

    fun selectAll() = _state.update { it.copy(selected = it.items.map { i -> i.key }.toSet()) }

    fun clearSelection() = _state.update { it.copy(selected = emptySet()) }

    /** Selected entries with the directory each one currently sits in. */
    private fun sourcesOf(): List<Pair<Doc, Uri>> {
        val sel = _state.value.selected
        val dir = currentDir ?: return emptyList()
        // Search hits carry the directory they were found in, which is not the open one.
        return docs.filter { it.uri.toString() in sel }.map { it to dir } +
            searchHits.filter { it.doc.uri.toString() in sel }.map { it.doc to it.dir }
    }

    fun deleteSelected() {
        val r = requireRepo
        val forever = _state.value.inTrash
        val targets = sourcesOf()
        // The selection is cleared before the work starts, so the same entries can't be deleted
        // twice.
        clearSelection()
        viewModelScope.launch(
            Dispatchers.IO,
            block = DeleteSelected(targets, this, forever, r),
        )
    }

    private var undoJob: Job? = null

    internal fun offerUndo(undo: TrashUndo) {
        // A new undo replaces the previous one and restarts the timer.
        undoJob?.cancel()
        _state.update { it.copy(undo = undo) }
        undoJob = viewModelScope.launch {
            delay(UNDO_MS)
            dismissUndo()
        }
    }

    fun dismissUndo() {
        undoJob?.cancel()
        _state.update { it.copy(undo = null) }
    }

    /** Take the last move to the trash back. */
    fun undoTrash() {
        val r = requireRepo
        val undo = _state.value.undo ?: return
        // Dismissed first, so a second tap finds no undo and returns.
        dismissUndo()
        viewModelScope.launch(
            Dispatchers.IO,
            block = UndoTrash(undo, r, this),
        )
    }

    fun colourSelected(colour: Int) {
        val r = requireRepo
        for ((doc, _) in sourcesOf())
            if (!doc.isDir) {
                val path = r.relativePath(doc.uri)
                metaStore[path] = metaStore[path].copy(colour = colour)
            }
        clearSelection()
        publish()
        widgets()
    }

    /**
     * @param target the collection to move into, null for the root.
     */
    fun moveSelected(target: Collection?) {
        val r = requireRepo
        val dest = target?.uri ?: r.root
        // Entries already in the destination are left alone; if none remain nothing is launched.
        val docs = sourcesOf().filter { it.second != dest }
        clearSelection()
        if (docs.isEmpty()) return
        viewModelScope.launch(
            Dispatchers.IO,
            block = MoveSelected(docs, this, r, dest),
        )
    }

    // ---------------------------------------------------------------- notes

    fun createNote(contents: String = ""): Note {
        val r = requireRepo
        val note = r.create(currentDir ?: r.root, contents = contents)
        refresh()
        return note
    }

    /** A text shared in from another app, waiting for the grid to show. */
    fun offerShared(text: String) = _state.update { it.copy(pendingShare = text) }

    fun requestNewNote() = _state.update { it.copy(pendingNew = true) }

    /** An open request from outside, waiting for the grid. */
    fun requestOpen(uri: Uri) = _state.update { it.copy(pendingOpen = uri) }

    /** The note [requestOpen] asked for, so the host app can go straight to it. */
    fun takeOpen(): Note? {
        val uri = _state.value.pendingOpen ?: return null
        _state.update { it.copy(pendingOpen = null) }
        return loadNote(uri)
    }

    fun takeNew(): Note? {
        if (!_state.value.pendingNew) return null
        _state.update { it.copy(pendingNew = false) }
        val r = requireRepo
        // A failed create returns null, and the grid is refreshed anyway.
        val note = runCatching { r.create(r.root) }.getOrNull()
        refresh()
        return note
    }

    fun noteMeta(note: Note): NoteMeta =
        repo?.let { metaStore[it.relativePath(note.uri)] } ?: NoteMeta()

    fun setNoteMeta(note: Note, meta: NoteMeta) {
        val r = repo ?: return
        metaStore[r.relativePath(note.uri)] = meta
        publish()
    }

    /** A note created in the root folder from the pending shared text. */
    fun takeShared(): Note? {
        val text = _state.value.pendingShare ?: return null
        _state.update { it.copy(pendingShare = null) }
        val r = requireRepo
        val note = runCatching { r.create(r.root, contents = text) }.getOrNull()
        refresh()
        return note
    }

    fun loadNote(uri: Uri): Note? = repo?.load(uri)

    /** Whether [uri] names a note that can be opened now. */
    fun noteExists(uri: Uri): Boolean = runCatching { loadNote(uri) }.getOrNull() != null

    /** The note the editor route opens when no shared text or new note is waiting. */
    internal var editing: Note? = null

    /** Hand the pending open request over to the editor route. */
    fun consumePendingOpen() {
        editing = takeOpen()
    }

    /** The screen the app shows, "edit" while the editor is open. */
    fun setRoute(route: String?) = _state.update { it.copy(route = route) }

    /**
     * Where a note sits: the root's name, the collection's path, or for the
     * trash the path with its prefix shown as "Trash".
     */
    fun collectionOf(note: Note): String =
        repo?.let {
            val dir = it.relativePath(it.parentOf(note.uri))
            when {
                dir.isEmpty() -> _state.value.rootName
                // A directory ".trash/x" is shown as "Trash/x".
                it.isTrash(dir) -> "Trash" + dir.removePrefix(NotesRepository.TRASH)
                else -> dir
            }
        } ?: _state.value.rootName

    suspend fun readNote(note: Note, passphrase: CharArray? = null): String? =
        withContext(Dispatchers.IO) {
            val r = requireRepo
            // Without a passphrase the note is read as plain text; a decryption failure, such as a
            // wrong passphrase, gives null.
            if (passphrase == null) r.read(note)
            else runCatching { AgeCrypto.decrypt(r.readBytes(note), passphrase).decodeToString() }
                .onFailure { Log.d(TAG, "decrypt ${note.name} failed: $it") }
                .getOrNull()
        }

    /** Write, encrypting first when a passphrase is given. */
    suspend fun saveNote(
        note: Note,
        contents: String,
        passphrase: CharArray? = null,
    ) {
        withContext(Dispatchers.IO) {
            val r = requireRepo
            if (passphrase == null) r.write(note, contents)
            else {
                val t0 = System.nanoTime()
                val cipher = AgeCrypto.encrypt(contents.encodeToByteArray(), passphrase)
                Log.d(TAG, "encrypted ${note.name} in ${(System.nanoTime() - t0) / 1_000_000} ms")
                r.writeBytes(note, cipher)
            }
            // A widget refresh failure does not fail the save.
            runCatching { NoteWidget.refreshAll(getApplication<Application>()) }
        }
        refresh()
    }

    internal fun widgets() {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { NoteWidget.refreshAll(getApplication<Application>()) }
                .onFailure { Log.w(TAG, "widget refresh failed", it) }
        }
    }

    /**
     * Save [contents] (encrypted when [passphrase] is given) and, when [name] differs from the
     * note's display name, rename the file; a null name goes back to `unnamed-NNNN`. Returns the
     * note as it now is, or null when the save failed.
     */
    suspend fun writeNote(note: Note, contents: String, passphrase: CharArray?, name: String? = note.displayName): Note? =
        runCatching {
            saveNote(note, contents, passphrase)
            val named = if (name != note.displayName) renameNote(note, name.orEmpty()) else note
            loadNote(named.uri)
        }.onFailure { Log.w(TAG, "write ${note.name} failed", it) }.getOrNull()

    fun saveInBackground(note: Note, contents: String, passphrase: CharArray?) {
        viewModelScope.launch {
            runCatching { saveNote(note, contents, passphrase) }
                .onFailure { Log.w(TAG, "save ${note.name} failed", it) }
        }
    }

    fun renameNote(note: Note, name: String): Note {
        // If the rename fails, the original note is returned and the widget move has the same URI
        // on both sides.
        val renamed = runCatching { requireRepo.rename(note, name) }.getOrDefault(note)
        // Move any widget pinned to the old URI over to the renamed note.
        NoteWidget.moved(getApplication<Application>(), note.uri, renamed.uri)
        widgets()
        refresh()
        return renamed
    }

    fun closeNote(note: Note, empty: Boolean) {
        val r = requireRepo
        // The caller tells whether the note was left empty; an unnamed empty note is dropped.
        if (empty && note.displayName == null) runCatching { r.delete(note) }
        else r.deleteIfEmptyUnnamed(note)
        widgets()
        refresh()
    }

    // ----------------------------------------------------------- live updates

    internal var observer: ContentObserver? = null
    internal var watchCursor: Cursor? = null
    private var watching = false

    fun startWatching() {
        watching = true
        // Access times gathered earlier are dropped on return, since the note may have been opened
        // elsewhere.
        if (_state.value.settings.timeKind == TimeKind.ACCESSED) repo?.forgetAccessTimes()
        watch()
        pollJob?.cancel()
        pollJob =
            viewModelScope.launch {
                // Slow backstop for providers that don't notify.
                while (isActive) {
                    delay(POLL_MS)
                    rescan()
                }
            }
        // Catch changes that happened while we were away.
        rescan()
    }

    private var pollJob: Job? = null

    fun stopWatching() {
        watching = false
        pollJob?.cancel()
        pollJob = null
        unwatch()
        repo?.let { r ->
            // NonCancellable: from onCleared the model's scope is already cancelled.
            viewModelScope.launch(Dispatchers.IO + NonCancellable, block = SaveCacheOnStop(r))
        }
    }

    private fun watch() {
        // Re-attach to whatever directory is shown now.
        unwatch()
        val r = repo ?: return
        val dir = currentDir ?: return
        // The observer is called back on the main thread.
        val h = Handler(Looper.getMainLooper())
        val o = FolderObserver(this, h)
        // If registration fails, observer stays null and only the poll notices changes.
        runCatching {
            resolver.registerContentObserver(r.notifyUri(dir), false, o)
            observer = o
        }
        viewModelScope.launch(Dispatchers.IO, block = OpenWatchCursor(r, dir, this, o))
    }

    private fun unwatch() {
        observer?.let(resolver::unregisterContentObserver)
        observer = null
        watchCursor?.close()
        watchCursor = null
    }

    /**
     * Clearing the model stops the poll and the observer, so neither outlives it.
     */
    override fun onCleared() = stopWatching()

    internal data class Found(
        val doc: Doc,
        val dir: Uri,
        val subPath: String,
    )

    companion object {
        private const val TAG = "note"
        private const val KEY_ROOT = "root_tree_uri"
        /** How long a delete can be undone. */
        private const val UNDO_MS = 6_000L
        private const val KEY_SORT = "sort"
        private const val KEY_THEME = "theme"
        private const val KEY_COLUMNS = "columns"
        private const val KEY_PREVIEW_SP = "preview_sp"
        private const val KEY_MONO = "monospace"
        private const val KEY_TIME_KIND = "time_kind"
        private const val KEY_HINTS = "gesture_hints"
        /** Poll interval while the app is in the foreground. */
        private const val POLL_MS = 30_000L
    }
}

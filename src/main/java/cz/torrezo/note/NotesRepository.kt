package cz.torrezo.note

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.system.Os
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * All note file I/O goes through the Storage Access Framework, rooted at one picked
 * directory tree. Collections are plain subdirectories of it.
 *
 * Directory listings, note previews and file times are cached in memory and can be
 * persisted to [cacheFile] so a cold start opens warm.
 *
 * [meta] (optional) is kept in step with moves, renames and deletes, keyed by the
 * root-relative path from [relativePath].
 */
class NotesRepository(
    private val resolver: ContentResolver,
    private val tree: Uri,
    private val cacheFile: File? = null,
    private val meta: NoteMetaStore? = null,
) {

    private class Preview(val lastModified: Long, val size: Long, val isEncrypted: Boolean, val text: String)

    private val previews = ConcurrentHashMap<Uri, Preview>()
    private val times = ConcurrentHashMap<Uri, FileTimes>()
    private val listings = ConcurrentHashMap<Uri, List<Doc>>()

    // Dirty flag: set on any cache change, cleared in saveCache.
    @Volatile private var cacheDirty = false
    @Volatile private var lastCollections: List<Collection>? = null
    @Volatile private var cacheLoaded = false

    val root: Uri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
    private val rootId = DocumentsContract.getTreeDocumentId(tree)

    /** Rel path of [uri], derived from its `document_id`. */
    fun relativePath(uri: Uri): String {
        val docId = DocumentsContract.getDocumentId(uri)
        return if (docId.startsWith(rootId)) docId.substring(rootId.length).trimStart('/')
        else docId.substringAfter(':', docId)
    }

    /** Segments of the picked tree's document id after its volume prefix. When none
     *  are left, falls back to the volume prefix itself, or "notes" if that is empty. */
    val rootPath: List<String> = DocumentsContract.getTreeDocumentId(tree)
        .substringAfter(':', DocumentsContract.getTreeDocumentId(tree))
        .split('/')
        .filter { it.isNotEmpty() }
        .ifEmpty {
            val treeId = DocumentsContract.getTreeDocumentId(tree)
            listOf(treeId.substringBefore(':').ifEmpty { "notes" })
        }

    private val ageMagic = AgeCrypto.MAGIC.toByteArray()

    fun parentOf(uri: Uri): Uri {
        val docId = DocumentsContract.getDocumentId(uri)
        if (docId == rootId || !docId.substringAfter(':', docId).contains('/')) return root
        return DocumentsContract.buildDocumentUriUsingTree(tree, docId.substringBeforeLast('/'))
    }

    /**
     * Warm the in-memory caches from disk so the first browse paints instantly.
     * [cachedChildren] then serves the root immediately; callers refresh it (and the
     * collections) from the resolver.
     */
    @Synchronized
    fun loadCache() {
        if (cacheLoaded) return
        cacheLoaded = true
        val file = cacheFile ?: return
        if (!file.exists()) return
        runCatching {
            val root = JSONObject(file.readText())
            val arr = root.getJSONArray("previews")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                previews[Uri.parse(o.getString("uri"))] = Preview(
                    o.getLong("mtime"), o.getLong("size"), o.getBoolean(""), o.getString("text"))
            }
            val listingsObj = root.getJSONObject("listings")
            val keys = listingsObj.keys()
            while (keys.hasNext()) {
                val dirKey = keys.next()
                val docs = listingsObj.getJSONArray(dirKey)
                listings[Uri.parse(dirKey)] = List(docs.length()) { i ->
                    val o = docs.getJSONObject(i)
                    Doc(Uri.parse(o.getString("uri")), o.getString("name"),
                        o.getBoolean("dir"), o.getLong("mtime"), o.getLong("size"))
                }
            }
            val cols = root.getJSONArray("collections")
            lastCollections = List(cols.length()) { i ->
                val o = cols.getJSONObject(i)
                Collection(Uri.parse(o.getString("uri")), o.getString("path"),
                    o.getInt("count"), o.getLong("mtime"))
            }
            // times is optional in the cache file.
            val tarr = root.optJSONArray("times") ?: JSONArray()
            for (i in 0 until tarr.length()) {
                val o = tarr.getJSONObject(i)
                times[Uri.parse(o.getString("uri"))] = FileTimes(
                    o.getLong("mtime"), o.getLong("size"), o.getLong("ctime"), o.getLong("atime"))
            }
        }
    }

    /** Persist the caches to [cacheFile] if they changed, writing a temp file and
     *  renaming it into place. */
    fun saveCache() {
        val file = cacheFile ?: return
        if (!cacheDirty) return
        cacheDirty = false
        val root = JSONObject()
        root.put("previews", JSONArray().apply {
            previews.forEach { (uri, p) ->
                put(JSONObject().put("uri", uri.toString()).put("mtime", p.lastModified)
                    .put("size", p.size).put("", p.isEncrypted).put("text", p.text))
            }
        })
        root.put("listings", JSONObject().apply {
            listings.forEach { (uri, docs) ->
                put(uri.toString(), JSONArray().apply {
                    docs.forEach { d ->
                        put(JSONObject().put("uri", d.uri.toString()).put("name", d.name)
                            .put("dir", d.isDir).put("mtime", d.lastModified).put("size", d.size))
                    }
                })
            }
        })
        root.put("collections", JSONArray().apply {
            (lastCollections ?: emptyList()).forEach { c ->
                put(JSONObject().put("uri", c.uri.toString()).put("path", c.path)
                    .put("count", c.noteCount).put("mtime", c.lastModified))
            }
        })
        root.put("times", JSONArray().apply {
            times.forEach { (uri, t) ->
                put(JSONObject().put("uri", uri.toString()).put("mtime", t.lastModified)
                    .put("size", t.size).put("ctime", t.changed).put("atime", t.accessed))
            }
        })
        runCatching {
            val tmp = File("${file.path}.tmp")
            tmp.writeText(root.toString())
            tmp.renameTo(file)
        }
    }

    /** All entries of a children query — one provider round-trip, the whole listing. */
    private fun entries(query: Uri): List<Doc> {
        val out = mutableListOf<Doc>()
        resolver.query(query, PROJECTION, null, null, null)?.use { c: Cursor ->
            while (c.moveToNext()) out.add(
                Doc(DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)),
                    c.getString(1), c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                    c.getLong(3), c.getLong(4)))
        }
        return out
    }

    /** Children-documents URI for [dir] within the tree. */
    fun childrenUri(dir: Uri): Uri =
        DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(dir))

    /** Children-documents URI for [dir] without the tree, for registering a
     *  ContentObserver on changes to [dir]. */
    fun notifyUri(dir: Uri): Uri =
        DocumentsContract.buildChildDocumentsUri(tree.authority, DocumentsContract.getDocumentId(dir))

    /** Visible children of [dir]: dot-prefixed entries (e.g. `.trash/`) never show.
     *  The result is stored for [cachedChildren]. */
    fun children(dir: Uri): List<Doc> {
        val docs = entries(childrenUri(dir)).filter { !it.name.startsWith(".") }
        if (listings.put(dir, docs) != docs) cacheDirty = true
        return docs
    }

    /** Raw children query cursor for [dir], same URI and projection as [children]. */
    fun watchCursor(dir: Uri): Cursor? =
        resolver.query(childrenUri(dir), PROJECTION, null, null, null)

    /** Query [uri] itself and return its row, or null if it is gone. */
    private fun stat(uri: Uri): Doc? = entries(uri).firstOrNull()

    /** Walk the tree, listing every visible subdirectory as a collection with the count
     *  of its non-directory children. [fresh] lets a caller pass uris whose children are
     *  already in hand so they aren't re-queried. */
    fun collections(fresh: Map<Uri, List<Doc>> = emptyMap()): List<Collection> {
        val out = mutableListOf<Collection>()
        val cache = HashMap(fresh) // scoped to this walk
        fun visit(dir: Uri, prefix: String) {
            val docs = cache.getOrPut(dir) { children(dir) }
            for (e in docs.filter { it.isDir }.sortedBy { it.name }) {
                val rel = prefix + e.name
                val sub = cache.getOrPut(e.uri) { children(e.uri) }
                out.add(Collection(e.uri, rel, sub.count { !it.isDir }, e.lastModified))
                visit(e.uri, "$rel/")
            }
        }
        visit(root, "")
        // Mark the cache dirty only when the result changed.
        if (lastCollections != out) cacheDirty = true
        lastCollections = out
        return out
    }

    /** All children of [dir], dot-prefixed entries included. */
    private fun allChildren(dir: Uri): List<Doc> = entries(childrenUri(dir))

    /** The `.trash` collection (root-level [TRASH]), creating it when [create]. */
    fun trash(create: Boolean): Collection? {
        allChildren(root).firstOrNull { it.isDir && it.name == TRASH }?.let {
            return Collection(it.uri, TRASH, 0, it.lastModified)
        }
        if (!create) return null
        val uri = DocumentsContract.createDocument(resolver, root, DocumentsContract.Document.MIME_TYPE_DIR, TRASH)
            ?: error("could not create $TRASH")
        return Collection(uri, TRASH, 0, System.currentTimeMillis())
    }

    /** Whether [path] is the [TRASH] collection or lives under it. */
    fun isTrash(path: String): Boolean = path == TRASH || path.startsWith("$TRASH/")

    /** [name] if free, else `name-N` (N from 2). */
    private fun uniqueName(name: String, taken: Set<String>): String {
        if (name !in taken) return name
        return generateSequence(2) { it + 1 }.map { "$name-$it" }.first { it !in taken }
    }

    /**
     * Move [d] from [fromDir] to [toDir]. [fromDir]/[toDir] are the source/target
     * *parent* folders. On conflict the file is renamed to the next free `-N` first,
     * then moved.
     */
    fun move(d: Doc, fromDir: Uri, toDir: Uri): Uri {
        val taken = allChildren(toDir).map { it.name }.toSet()
        var docUri = d.uri
        val target = uniqueName(d.name, taken)
        if (target != d.name) {
            docUri = DocumentsContract.renameDocument(resolver, docUri, target)
                ?: error("could not rename ${d.name}$target")
        }
        val moved = DocumentsContract.moveDocument(resolver, docUri, fromDir, toDir)
            ?: error("could not move ${d.name}")
        previews.remove(d.uri)
        times.remove(d.uri)
        meta?.move(relativePath(d.uri), relativePath(moved))
        return moved
    }

    /** Move a note doc into the [TRASH] collection, creating it if needed. */
    fun trashDoc(d: Doc, fromDir: Uri): Uri = move(d, fromDir, trash(true)!!.uri)

    /** Delete a note doc outright. */
    fun deleteDoc(d: Doc) {
        DocumentsContract.deleteDocument(resolver, d.uri)
        previews.remove(d.uri)
        times.remove(d.uri)
        meta?.remove(relativePath(d.uri))
    }

    // Collection management. A collection IS a subdirectory; these take the parent
    // directory uri explicitly (the repo only tracks the root itself).

    /** Create subdirectory [name] under [parent]. Slug-normalized; colliding names
     *  are the provider's business. */
    fun createCollection(parent: Uri, name: String): Collection {
        val slug = slugify(name, lowercase = true).ifEmpty { throw IllegalArgumentException("empty collection name") }
        val uri = DocumentsContract.createDocument(resolver, parent, DocumentsContract.Document.MIME_TYPE_DIR, slug)
            ?: error("could not create collection $slug")
        return Collection(uri, relativePath(uri).substringAfterLast('/'), 0, System.currentTimeMillis())
    }

    /** Slug-rename [col];
     *  no-op on empty/unchanged.
     *  Returns the new uri. */
    fun renameCollection(col: Collection, newName: String): Uri {
        val target = slugify(newName, lowercase = true)
        if (target.isEmpty() || target == col.name) return col.uri
        val uri = DocumentsContract.renameDocument(resolver, col.uri, target)
            ?: error("could not rename ${col.name}$target")
        // Meta entries are keyed by rel path: carry them over to the new one.
        meta?.move(relativePath(col.uri), relativePath(uri))
        return uri
    }

    /** Delete [col] and everything in it. */
    fun deleteCollection(col: Collection) {
        DocumentsContract.deleteDocument(resolver, col.uri)
        meta?.remove(relativePath(col.uri))
    }

    /** The in-memory listing of [dir], or null if this directory hasn't been loaded. */
    fun cachedChildren(dir: Uri): List<Doc>? = listings[dir]

    /** The last computed (or [loadCache]d) collections, or null. */
    fun cachedCollections(): List<Collection>? = lastCollections

    // Preview cache: entries are keyed on URI and validated against lastModified+size,
    // so out-of-band edits by another app bust the entry on the next listing.
    private fun cached(d: Doc): Preview? {
        val p = previews[d.uri] ?: return null
        return p.takeIf { it.lastModified == d.lastModified && it.size == d.size }
    }

    /** Note for a [Doc] already in hand, without I/O: the preview comes from the cache
     *  when it holds a fresh one, otherwise it is empty. */
    fun noteOf(d: Doc): Note {
        val p = cached(d)
        return Note(d.uri, d.name, p?.isEncrypted ?: false, p?.text ?: "", d.lastModified, d.size, p != null)
    }

    /** Whether [d] has a fresh cached preview. */
    fun hasPreview(d: Doc): Boolean = cached(d) != null

    /** The in-memory file times for [d], valid against the listing stat. */
    fun cachedTimes(d: Doc): FileTimes? {
        val t = times[d.uri] ?: return null
        return t.takeIf { it.lastModified == d.lastModified && it.size == d.size }
    }

    /** File time for sorting; change and access times fall back to lastModified when
     *  none are cached. */
    fun timeOf(d: Doc, kind: TimeKind): Long = when (kind) {
        TimeKind.MODIFIED -> d.lastModified
        TimeKind.CHANGED -> cachedTimes(d)?.changed ?: d.lastModified
        TimeKind.ACCESSED -> cachedTimes(d)?.accessed ?: d.lastModified
    }

    /** Drop every cached file time. */
    fun forgetAccessTimes() {
        times.clear()
    }

    /**
     * One `fstat` on an opened file for its change and access times. Without a
     * descriptor, both fall back to lastModified.
     */
    fun loadTimes(d: Doc): FileTimes {
        val t = resolver.openFileDescriptor(d.uri, "r")?.use { pfd ->
            val st = Os.fstat(pfd.fileDescriptor)
            FileTimes(d.lastModified, d.size,
                st.st_ctim.tv_sec * 1000L + st.st_ctim.tv_nsec / 1_000_000,
                st.st_atim.tv_sec * 1000L + st.st_atim.tv_nsec / 1_000_000)
        } ?: FileTimes(d.lastModified, d.size, d.lastModified, d.lastModified)
        times[d.uri] = t
        cacheDirty = true
        return t
    }

    /** Read the first 4 KiB of [d] as its preview and cache it. An age-encrypted note
     *  gets an empty preview text. */
    fun loadPreview(d: Doc): Note {
        val header = resolver.openInputStream(d.uri)?.use { s ->
            val buf = ByteArray(4096)
            val n = s.read(buf)
            if (n > 0) buf.copyOf(n) else ByteArray(0)
        } ?: ByteArray(0)
        val encrypted = header.size >= ageMagic.size &&
            header.copyOfRange(0, ageMagic.size).contentEquals(ageMagic)
        val text = if (encrypted) "" else String(header)
        previews[d.uri] = Preview(d.lastModified, d.size, encrypted, text)
        cacheDirty = true
        return noteOf(d)
    }

    /**
     * All notes in [dir] (the root by default), each with a freshly read preview. This
     * is a synchronous listing loop and must run off the main thread.
     */
    fun notes(dir: Uri = root): List<Note> =
        children(dir).filter { !it.isDir }
            .map { loadPreview(it) }
            .sortedByDescending { it.displayName ?: it.name }

    /** Current state of one note, or null if gone. Re-reads the preview. */
    fun load(uri: Uri): Note? = stat(uri)?.let { loadPreview(it) }

    /** Read the full raw content of [note]. */
    fun readBytes(note: Note): ByteArray =
        resolver.openInputStream(note.uri)?.use { it.readBytes() } ?: ByteArray(0)

    /** Read [note] as plain text. */
    fun read(note: Note): String = String(readBytes(note))

    /** Write plain text back to [note]. */
    fun write(note: Note, contents: String) = writeBytes(note, contents.toByteArray())

    /** Overwrite [note] with raw bytes and drop its cached preview and times. */
    fun writeBytes(note: Note, data: ByteArray) {
        resolver.openOutputStream(note.uri, "wt")?.use { it.write(data) }
            ?: error("cannot open ${note.name} for writing")
        previews.remove(note.uri)
        times.remove(note.uri)
    }

    /**
     * Create a new note in [dir]. [name] is the full filename; null picks the next free
     * `unnamed-NNNN`. Seeds optional [contents].
     */
    fun create(
        dir: Uri = root,
        name: String? = null,
        contents: String = "",
    ): Note {
        val displayName = name ?: nextUnnamed(dir)
        val uri = DocumentsContract.createDocument(resolver, dir, "application/octet-stream", displayName)
            ?: error("could not create $displayName")
        if (contents.isNotEmpty()) {
            resolver.openOutputStream(uri, "wt")?.use { it.write(contents.toByteArray()) }
                ?: error("cannot open $displayName for writing")
        }
        return load(uri) ?: error("created $displayName but cannot read it back")
    }

    /**
     * Rename a note. Renaming to the empty name resets the title: if the note isn't
     * already unnamed this assigns a fresh `unnamed-NNNN` placeholder; an already-unnamed
     * note is left untouched, a no-op.
     */
    fun rename(note: Note, newName: String): Note {
        val normalized = slugify(newName).ifEmpty {
            if (note.displayName == null) return note // already unnamed: no-op
            nextUnnamed(parentOf(note.uri))
        }
        if (normalized == note.name) return note
        val newUri = DocumentsContract.renameDocument(resolver, note.uri, normalized)
            ?: error("could not rename ${note.name}$normalized")
        previews.remove(note.uri)
        times.remove(note.uri)
        meta?.move(relativePath(note.uri), relativePath(newUri))
        return load(newUri) ?: error("renamed to $normalized but cannot read it back")
    }

    /** Delete a note. */
    fun delete(note: Note) {
        DocumentsContract.deleteDocument(resolver, note.uri)
        previews.remove(note.uri)
        times.remove(note.uri)
        meta?.remove(relativePath(note.uri))
    }

    /**
     * Discard an unnamed note that is empty, checked with a fresh stat. Returns true if
     * it was deleted; false leaves the note for the caller to save.
     */
    fun deleteIfEmptyUnnamed(note: Note): Boolean {
        if (note.displayName != null) return false // not a placeholder: never auto-discard
        val doc = stat(note.uri) ?: return false
        if (doc.size != 0L) return false // has content: the caller's to save
        delete(note)
        return true
    }

    /** `unnamed-NNNN` (zero-padded, next free serial) in [dir]. */
    private fun nextUnnamed(dir: Uri): String {
        val taken = children(dir).map { it.name }.toSet()
        return generateSequence(1) { it + 1 }
            .map { String.format("unnamed-%04d", it) }
            .first { it !in taken }
    }

    companion object {
        /** The root-level collection that holds deleted notes. */
        const val TRASH = ".trash"

        /** Turns a user-supplied name into a file name: trimmed, optionally lowercased,
         *  with '/' replaced by '-'; empty after normalizing means "reset to unnamed".
         *  Runs of whitespace become '-' too, repeated '-' collapse and '-' is trimmed from both ends. */
        fun slugify(name: String, lowercase: Boolean = false): String =
            (if (lowercase) name.trim().lowercase() else name.trim())
                .replace('/', '-')
                .replace(Regex("\\s+"), "-")
                .replace(Regex("-+"), "-")
                .trim('-')

        private val PROJECTION = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE,
        )
    }
}

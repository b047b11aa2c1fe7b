// Stand-in for the system storage provider behind the Storage Access Framework (the phone's
// external-storage DocumentsProvider), which is not here: a DocumentsProvider over a local folder,
// the "volume", doing the real work on real files. Document ids are `local:path/to/doc` (`local:` is
// the volume itself). The tests and the start set [volume] and register it (StorageStandIn.kt).
package cz.torrezo.note.stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

/**
 * Serves the folder in volume as one documents root, mapping an id such as local:notes/a.txt to
 * the file notes/a.txt under it, and fileOf turns away any id without the prefix or whose
 * normalized path leaves the volume. Each query builds its cursor rows from the file's current
 * attributes; child listings are sorted by name and registered under a child-documents URI, which
 * create, rename, move, delete and the closing of a written descriptor notify through changed.
 * Create and rename pick a numbered free name when the name is taken, while move throws if the
 * target already exists.
 */
class LocalDocumentsProvider : DocumentsProvider() {
    companion object {
        const val AUTHORITY = "cz.torrezo.note.stubs.documents"
        const val PREFIX = "local:"

        /** The folder served as the volume; set before the provider is created. */
        @Volatile var volume: File = File(System.getProperty("java.io.tmpdir"), "notes-volume")

        private val ROOT_COLUMNS = arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS)
        private val DOC_COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS)
        private const val FLAGS = Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE or
            Document.FLAG_SUPPORTS_RENAME or Document.FLAG_SUPPORTS_MOVE
    }

    override fun onCreate() = true

    private fun fileOf(id: String): File {
        if (!id.startsWith(PREFIX)) throw FileNotFoundException("bad document id $id")
        val f = File(volume, id.removePrefix(PREFIX)).normalize()
        if (!f.startsWith(volume.normalize())) throw FileNotFoundException("outside the volume: $id")
        return f
    }

    private fun existing(id: String) = fileOf(id).also { if (!it.exists()) throw FileNotFoundException(id) }

    private fun idOf(f: File) = PREFIX + f.relativeTo(volume.normalize()).invariantSeparatorsPath

    private fun changed(vararg dirs: File) = dirs.forEach {
        context!!.contentResolver.notifyChange(DocumentsContract.buildChildDocumentsUri(AUTHORITY, idOf(it)), null)
    }

    private fun MatrixCursor.row(f: File) = newRow()
        .add(Document.COLUMN_DOCUMENT_ID, idOf(f))
        .add(Document.COLUMN_DISPLAY_NAME, f.name)
        .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR
            else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream")
        .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
        .add(Document.COLUMN_SIZE, if (f.isDirectory) 0L else f.length())
        .add(Document.COLUMN_FLAGS, if (f.isDirectory) FLAGS or Document.FLAG_DIR_SUPPORTS_CREATE else FLAGS)

    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: ROOT_COLUMNS).apply {
        newRow().add(Root.COLUMN_ROOT_ID, "local").add(Root.COLUMN_DOCUMENT_ID, PREFIX)
            .add(Root.COLUMN_TITLE, volume.name)
            .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE or Root.FLAG_SUPPORTS_IS_CHILD or Root.FLAG_LOCAL_ONLY)
    }

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor {
        val f = existing(documentId)
        return MatrixCursor(projection ?: DOC_COLUMNS).apply { row(f) }
    }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor {
        val dir = existing(parentDocumentId)
        return MatrixCursor(projection ?: DOC_COLUMNS).apply {
            dir.listFiles()?.sortedBy { it.name }?.forEach { row(it) }
            setNotificationUri(context!!.contentResolver, DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentDocumentId))
        }
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        val parent = fileOf(parentDocumentId)
        val child = fileOf(documentId)
        return child != parent && child.startsWith(parent)
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        val f = existing(documentId)
        if (f.isDirectory) throw FileNotFoundException("$documentId is a folder")
        // parseMode("w") no longer truncates on recent SDKs: "w" and "wt" both replace the content here.
        val bits = ParcelFileDescriptor.parseMode(mode) or (if (mode == "w") ParcelFileDescriptor.MODE_TRUNCATE else 0)
        if (mode == "r") return ParcelFileDescriptor.open(f, bits)
        // Observers hear of a write once the file is closed, i.e. after the new content is in place.
        return ParcelFileDescriptor.open(f, bits, Handler(Looper.getMainLooper())) { changed(f.parentFile!!) }
    }

    /** [name] if free in [dir], else `name (1)`, `name (2)`… before the extension, like the system provider. */
    private fun freeFile(dir: File, name: String, isDir: Boolean): File {
        val clean = name.replace('/', '_').ifEmpty { "untitled" }
        val dot = clean.lastIndexOf('.').takeIf { !isDir && it > 0 } ?: clean.length
        return generateSequence(0) { it + 1 }
            .map { n -> File(dir, if (n == 0) clean else "${clean.substring(0, dot)} ($n)${clean.substring(dot)}") }
            .first { !it.exists() }
    }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val dir = existing(parentDocumentId)
        val isDir = mimeType == Document.MIME_TYPE_DIR
        val f = freeFile(dir, displayName, isDir)
        if (!(if (isDir) f.mkdir() else f.createNewFile())) throw IllegalStateException("cannot create $f")
        changed(dir)
        return idOf(f)
    }

    override fun renameDocument(documentId: String, displayName: String): String? {
        val f = existing(documentId)
        if (displayName == f.name) return null
        val to = freeFile(f.parentFile!!, displayName, f.isDirectory)
        if (!f.renameTo(to)) throw IllegalStateException("cannot rename $f to $to")
        changed(f.parentFile!!)
        return idOf(to)
    }

    override fun moveDocument(sourceDocumentId: String, sourceParentDocumentId: String, targetParentDocumentId: String): String {
        val f = existing(sourceDocumentId)
        val to = File(existing(targetParentDocumentId), f.name)
        if (to.exists()) throw IllegalStateException("already exists: $to")
        if (!f.renameTo(to)) throw IllegalStateException("cannot move $f to $to")
        changed(f.parentFile!!, to.parentFile!!)
        return idOf(to)
    }

    override fun deleteDocument(documentId: String) {
        val f = existing(documentId)
        if (!f.deleteRecursively()) throw IllegalStateException("cannot delete $f")
        changed(f.parentFile!!)
    }
}

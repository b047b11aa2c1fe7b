package cz.torrezo.note

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import cz.torrezo.note.stubs.LocalDocumentsProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowContentResolver

/**
 * Registers the storage stand-in (stubs/LocalDocumentsProvider) with Robolectric, serving
 * [folder]'s parent as the volume, and returns the tree URI the system folder picker would hand
 * back for [folder]. Robolectric forgets providers (and persisted grants) between tests: call it
 * in each test. PFD closes need the JVM flag --add-opens=java.base/java.io=ALL-UNNAMED.
 */
fun registerStorage(folder: File): Uri {
    val dir = folder.absoluteFile.normalize().apply { mkdirs() }
    LocalDocumentsProvider.volume = dir.parentFile!!
    val docs = Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(ProviderInfo().apply {
        authority = LocalDocumentsProvider.AUTHORITY
        exported = true
        grantUriPermissions = true
        readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
        writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
    }).get()
    // Robolectric's resolver passes a 5-argument query() on to the provider's 5-argument query(),
    // which every DocumentsProvider refuses ("Pre-Android-O query format not supported"): a
    // pass-through in front of it turns that into the Bundle form the provider serves.
    val front = PassThrough(docs)
    front.attachInfo(ApplicationProvider.getApplicationContext(), ProviderInfo().apply { authority = LocalDocumentsProvider.AUTHORITY })
    ShadowContentResolver.registerProviderInternal(LocalDocumentsProvider.AUTHORITY, front)
    return DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, LocalDocumentsProvider.PREFIX + dir.name)
}

private class PassThrough(private val p: ContentProvider) : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        p.query(uri, projection, null as Bundle?, null)
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, signal: CancellationSignal?) =
        p.query(uri, projection, queryArgs, signal)
    override fun call(method: String, arg: String?, extras: Bundle?) = p.call(method, arg, extras)
    override fun getType(uri: Uri) = p.getType(uri)
    override fun openFile(uri: Uri, mode: String) = p.openFile(uri, mode)
    override fun openAssetFile(uri: Uri, mode: String, signal: CancellationSignal?) = p.openAssetFile(uri, mode, signal)
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?, signal: CancellationSignal?) =
        p.openTypedAssetFile(uri, mimeTypeFilter, opts, signal)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()
}

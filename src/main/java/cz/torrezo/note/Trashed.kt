package cz.torrezo.note

import android.net.Uri

/** A trashed entry: its uri in the trash and the uri it came from. */
data class Trashed(val uri: Uri, val isDir: Boolean, val from: Uri)

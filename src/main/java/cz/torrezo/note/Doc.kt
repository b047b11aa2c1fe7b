package cz.torrezo.note

import android.net.Uri

/** A document or folder. */
data class Doc(
	val uri: Uri,
	val name: String,
	val isDir: Boolean,
	val lastModified: Long,
	val size: Long,
)

package cz.torrezo.note

import android.net.Uri

data class Collection(
	val uri: Uri,
	val path: String,        // "/"-joined path; the last segment is the name
	val noteCount: Int,
	val lastModified: Long = 0,
) {
	/**
	 * A path with no slash is its own name.
	 */
	val name: String get() = path.substringAfterLast('/')
	/**
	 * A top-level collection has an empty parent path.
	 */
	val parentPath: String get() = path.substringBeforeLast('/', "")
}

package cz.torrezo.note

import android.net.Uri

/**
 * Defaults let callers build a Note before size and preview are known; previewLoaded=false marks a
 * preview still to fetch.
 */
data class Note(
    val uri: Uri,
    val name: String,
    val isEncrypted: Boolean,
    val preview: String,
    val lastModified: Long,
    val size: Long = 0L,
    val previewLoaded: Boolean = true,
) {
    /** Display name, or null for an untitled note (`unnamed-NNNN`). */
    val displayName: String? get() = name.takeIf { !it.matches(UNNAMED_RE) }

    /**
     * Needs at least four digits after "unnamed-", so "unnamed-123" keeps its name as a title.
     */
    companion object { val UNNAMED_RE = Regex("^unnamed-\\d{4,}$") }
}

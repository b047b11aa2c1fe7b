package cz.torrezo.note

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/**
 * The collections found in [listing] of [dir]. The listing is passed in instead of
 * re-listing the folder.
 */
internal class ScanCollections(
    private val repo: NotesRepository,
    private val dir: Uri,
    private val listing: List<Doc>,
) : suspend (CoroutineScope) -> Result<List<Collection>> {
    /**
     * Wrapping the one listing in a map lets collections reuse it without listing dir again.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<List<Collection>> =
        runCatching { repo.collections(mapOf(dir to listing)) }
}

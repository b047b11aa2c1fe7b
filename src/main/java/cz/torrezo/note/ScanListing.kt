package cz.torrezo.note

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** Load the cache, then list the children of [dir]. */
internal class ScanListing(
    private val repo: NotesRepository,
    private val dir: Uri,
) : suspend (CoroutineScope) -> Result<List<Doc>> {
    override suspend fun invoke(scope: CoroutineScope): Result<List<Doc>> {
        // The cache is loaded before listing and outside runCatching, so a cache failure
        // propagates instead of becoming a failed Result.
        repo.loadCache()
        return runCatching { repo.children(dir) }
    }
}

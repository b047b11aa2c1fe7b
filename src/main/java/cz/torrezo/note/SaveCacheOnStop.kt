/*
 * Suspend block that writes the repository's cache when run; the scope it receives goes unused.
 */
package cz.torrezo.note

import kotlinx.coroutines.CoroutineScope

/** Persist what the scan learned. */
internal class SaveCacheOnStop(
    private val r: NotesRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        r.saveCache()
    }
}

/*
 * Suspend block that calls saveCache on the repository it holds; its coroutine scope is ignored.
 */
package cz.torrezo.note

import kotlinx.coroutines.CoroutineScope

/** Persist the freshly scanned dates. */
internal class SaveScanCache(
    private val repo: NotesRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repo.saveCache()
    }
}

package cz.torrezo.note

import kotlinx.coroutines.CoroutineScope

/** Loads the repository's saved cache. */
internal class LoadCache(
    private val repo: NotesRepository,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; the load runs in whatever scope invokes it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        repo.loadCache()
    }
}

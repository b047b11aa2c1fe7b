package cz.torrezo.note

import kotlinx.coroutines.CoroutineScope

/** `.note/trash`, created on demand; null when it can't be resolved. */
internal class ResolveTrash(
    private val repo: NotesRepository,
) : suspend (CoroutineScope) -> Collection? {
    /**
     * Any exception while resolving or creating the trash is turned into null, same as a missing
     * trash.
     */
    override suspend fun invoke(scope: CoroutineScope): Collection? =
        runCatching { repo.trash(create = true) }.getOrNull()
}

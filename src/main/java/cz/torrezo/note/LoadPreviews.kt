package cz.torrezo.note

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.isActive

/**
 * Fetches previews for [pending] in chunks of 24 on [NotesViewModel.previewIo], publishing
 * after each chunk. Stops as soon as the scope is cancelled or [gen] is superseded. Logs total
 * elapsed time once all chunks are done.
 */
internal class LoadPreviews(
    private val pending: List<Doc>,
    private val gen: Int,
    private val model: NotesViewModel,
    private val repo: NotesRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val t0 = System.nanoTime()
        for (chunk in pending.chunked(24)) {
            // All loads in a chunk run concurrently; the next chunk starts only after all finish.
            chunk.map {
                // Each load yields a Result, so a failing read doesn't fail the whole chunk.
                scope.async(model.previewIo) { runCatching { repo.loadPreview(it) } }
            }.awaitAll()
            // Checked after publishing nothing for this chunk yet, so a superseded run skips both
            // publish and cache save.
            if (!scope.isActive || gen != model.generation) return
            model.publish()
        }
        // Elapsed nanoseconds divided by 1,000,000 gives milliseconds, e.g. 2,500,000 ns logs 2
        // ms.
        Log.d("note", "loaded ${pending.size} previews in ${(System.nanoTime() - t0) / 1_000_000} ms")
        // Reached only when no chunk was cut short.
        repo.saveCache()
    }
}

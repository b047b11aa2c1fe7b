package cz.torrezo.note

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.isActive

/**
 * Stat [pending] in chunks, publishing after each one. Stops early when the scope is no longer
 * active or a newer generation has started.
 */
internal class LoadTimes(
    private val pending: List<Doc>,
    private val gen: Int,
    private val model: NotesViewModel,
    private val repo: NotesRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val started = System.nanoTime()
        // Chunks of 24 bound the number of concurrent stats; 50 pending docs run as 24, 24, 2,
        // publishing three times.
        for (chunk in pending.chunked(24)) {
            // Each doc is stat'ed in parallel on the preview dispatcher; a failure stays in its own Result.
            chunk.map { doc -> scope.async(model.previewIo) { runCatching { repo.loadTimes(doc) } } }.awaitAll()
            // A stale generation returns before publish and before saveCache, so an abandoned pass
            // never overwrites newer state or persists partial results.
            if (!scope.isActive || gen != model.generation) return
            model.publish()
        }
        // Elapsed nanoseconds are divided by 1_000_000 to log whole milliseconds.
        Log.d("note", "stat'ed ${pending.size} files in ${(System.nanoTime() - started) / 1_000_000} ms")
        repo.saveCache()
    }
}

package cz.torrezo.note

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Walks every subtree in [dirs] and posts the flat [NotesViewModel.Found] list back to
 * the Main dispatcher. Skips the publish (and the follow-up preview and time loading) if the
 * scope was cancelled or a newer generation superseded us while we walked.
 */
internal class GatherSearch(
    private val dirs: List<Doc>,
    private val gen: Int,
    private val model: NotesViewModel,
    private val repo: NotesRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val out = mutableListOf<NotesViewModel.Found>()

        // Recursive walk carrying the path of ancestor names. Uses the cached tree when
        // available and falls back to listing the directory; an unreadable directory counts
        // as empty.
        fun walk(dirUri: Uri, ancestors: String) {
            val cached = repo.cachedChildren(dirUri)
            // Only a null cache falls back to listing; an empty cached list is taken as an empty
            // directory.
            val items = cached ?: runCatching { repo.children(dirUri) }.getOrElse { emptyList() }
            for (d in items) {
                out.add(NotesViewModel.Found(d, dirUri, ancestors))
                // Ancestor path grows per level, e.g. root "Notes" then "Notes/Work" for its
                // child's children.
                if (d.isDir) walk(d.uri, "$ancestors/${d.name}")
            }
        }
        for (dir in dirs) walk(dir.uri, dir.name)

        // This check runs after the whole walk, so cancellation does not stop the walk itself.
        if (!scope.isActive || gen != model.generation) return
        withContext(Dispatchers.Main) {
            // Checked again on Main because generation may change while switching dispatchers.
            if (gen != model.generation) return@withContext
            model.searchHits = out
            model.publish()
            // Previews for files not yet previewed, times for everything: top level plus hits.
            val all = model.docs + out.map { it.doc }
            model.loadPreviews(repo, all.filter { !it.isDir && !repo.hasPreview(it) }, gen)
            model.loadTimes(repo, all, gen)
        }
    }
}

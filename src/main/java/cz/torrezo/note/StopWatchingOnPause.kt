/*
 * Runs when the lifecycle pauses or the effect leaves composition, telling the view model to stop
 * watching; the scope goes unused.
 */
package cz.torrezo.note

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class StopWatchingOnPause(private val scope: LifecycleResumePauseEffectScope, private val vm: NotesViewModel) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        vm.stopWatching()
    }
}

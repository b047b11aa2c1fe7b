/*
 * Disposal result for a clipboard effect: when the effect leaves composition, it unregisters its
 * listener from the clipboard manager.
 */
package cz.torrezo.note

import android.content.ClipboardManager
import androidx.compose.runtime.DisposableEffectResult

class RemoveClipListener(
    private val clipboardManager: ClipboardManager,
    private val listener: ClipboardManager.OnPrimaryClipChangedListener
) : DisposableEffectResult {
    override fun dispose() {
        clipboardManager.removePrimaryClipChangedListener(listener)
    }
}

package cz.torrezo.note

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

/** Window insets for the note sheet: none on any side. */
internal object NoSheetInsets : @Composable () -> WindowInsets {
    /**
     * Zero on every side lets the sheet draw under the system bars; its content handles insets
     * itself.
     */
    @Composable
    override fun invoke(): WindowInsets =
        WindowInsets(
            left = 0,
            top = 0,
            right = 0,
            bottom = 0,
        )
}

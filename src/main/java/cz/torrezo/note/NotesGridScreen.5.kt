package cz.torrezo.note

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

/**
 * Rounded, bordered dock panel in the note colors with a theme-aware shadow.
 * Dark themes get a deeper shadow.
 */
@Composable
private fun DockSurface(
    height: androidx.compose.ui.unit.Dp,
    cornerRadius: androidx.compose.ui.unit.Dp,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val c = LocalNoteColors.current
    // One shape is shared by shadow, background and border so their rounded outlines line up.
    val shape = RoundedCornerShape(cornerRadius)
    // Order matters: the shadow comes before the background so it draws outside the fill, and
    // padding comes last so it insets only the content, not the background or border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .shadow(
                elevation = if (c.dark) 12.dp else 8.dp,
                shape = shape,
                ambientColor = c.dockShadow,
                spotColor = c.dockShadow,
            )
            .background(c.dock, shape)
            .border(1.dp, c.dockBorder, shape)
            .padding(contentPadding),
    ) {
        content()
    }
}

package cz.torrezo.note

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

// Rounded black strokes in a 24x24 viewport.

internal fun stroke(name: String, width: Float, vararg paths: String): ImageVector =
	ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
		// Each path string becomes its own stroked path with no fill.
		for (d in paths)
			// Round caps and joins at the given width; the colour is black.
			addPath(
				pathData = PathParser().parsePathString(d).toNodes(),
				fill = null,
				stroke = SolidColor(Color.Black),
				strokeLineWidth = width,
				strokeLineCap = StrokeCap.Round,
				strokeLineJoin = StrokeJoin.Round,
			)
	}.build()

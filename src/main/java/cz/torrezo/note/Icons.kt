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

/**
 * The icons the screens use. The art is not part of this tree: each entry is a plain
 * placeholder, one solid rounded bar, tinted by its caller; buttons that show only an icon
 * show their word beside it.
 */
object NoteIcons {
	private val placeholder = stroke("placeholder", 10f, "M7 12h10")
	val back = placeholder
	val calendar = placeholder
	val check = placeholder
	val checkBadge = placeholder
	val clipboard = placeholder
	val clock = placeholder
	val close = placeholder
	val copy = placeholder
	val delete = placeholder
	val eye = placeholder
	val eyeOff = placeholder
	val folder = placeholder
	val folderAdd = placeholder
	val folderTile = placeholder
	val lock = placeholder
	val lockOpen = placeholder
	val lockTile = placeholder
	val menu = placeholder
	val moveToFolder = placeholder
	val palette = placeholder
	val plus = placeholder
	val rename = placeholder
	val search = placeholder
	val selectAll = placeholder
	val settings = placeholder
	val sort = placeholder
	val undo = placeholder
}

package cz.torrezo.note

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

private val DockHeight = 64.dp

private val DockBottom = 20.dp

private val GridSide = 16.dp

private val GridTop = 8.dp

private val GridGapX = 12.dp

private val GridGapY = 14.dp

private val TimeLine = 5.dp + 14.dp

private val HintHeight = 20.dp

/**
 * Hit-test of the empty space under the notes: whether the point falls
 * into one of the grid cells past the last item.
 */
private fun emptyCellAt(pos: Offset, grid: LazyGridState, columns: Int,
                        count: Int, gridWidthPx: Int, density: Density): Boolean {
    with(density) {
        // The cell size and origin are measured from the first mounted item when there is one,
        // otherwise derived from the grid width.
        val firstItem = grid.layoutInfo.visibleItemsInfo.firstOrNull()
        val cellW: Float
        val cellH: Float
        val insetLeft: Float
        val insetTop: Float // in the content coordinates
        val contentInfo = grid.layoutInfo
        if (firstItem != null) {
            cellW = firstItem.size.width.toFloat()
            cellH = firstItem.size.height.toFloat()
            // Walks back from the first visible item to column 0's left edge. Example: column 2, x
            // 300, cellW 100, gap 12 gives 300 − 224 = 76.
            insetLeft = firstItem.offset.x.toFloat() - firstItem.column * (cellW + GridGapX.toPx())
            insetTop = firstItem.offset.y + contentInfo.beforeContentPadding -
                firstItem.row * (cellH + GridGapY.toPx())
        } else {
            cellW = (gridWidthPx - 2 * GridSide.toPx() - (columns - 1) * GridGapX.toPx()) / columns
            // Without a mounted item, a cell is assumed square plus the time line.
            cellH = cellW + TimeLine.toPx()
            insetLeft = GridSide.toPx()
            insetTop = GridTop.toPx()
        }
        val x = pos.x - insetLeft
        val y = pos.y - insetTop
        // Rejected before dividing because toInt truncates toward zero, so a small negative offset
        // would otherwise land in column 0 or row 0.
        if (x < 0f || y < 0f) return false // before the first cell
        val col = (x / (cellW + GridGapX.toPx())).toInt()
        val row = (y / (cellH + GridGapY.toPx())).toInt()
        val cellCol = col
        val cellRow = row
        if (x - col * (cellW + GridGapX.toPx()) >= cellW) return false // in the gap
        if (y - row * (cellH + GridGapY.toPx()) >= cellH) return false
        // With 3 columns and 7 notes, row 2 column 1 is index 7, so it is empty; points right of
        // the last column never count.
        return cellCol < columns && cellRow * columns + cellCol >= count
    }
}

internal val SortOrder.label: String
    get() = when (this) {
        SortOrder.DATE_DESC -> "newest first"
        SortOrder.DATE_ASC -> "oldest first"
        SortOrder.NAME_ASC -> "name A–Z"
        SortOrder.NAME_DESC -> "name Z–A"
    }

/**
 * A ".trash/a" path shows as "Trash/a"; with no current folder the root name is used.
 */
private fun title(uiState: UiState) =
    uiState.current?.path
        ?.let { if (uiState.inTrash) "Trash${it.removePrefix(".trash")}" else it }
        ?: uiState.rootName

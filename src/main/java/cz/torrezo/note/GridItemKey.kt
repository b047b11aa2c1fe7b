package cz.torrezo.note

/**
 * This function will be invoked for the specified index in [items], and its result
 * will be associated to that item by the lazy grid state.
 */
class GridItemKey(
    private val key: (GridItem) -> Any,
    private val items: List<GridItem>,
) : (Int) -> Any {
    /**
     * Index must be within items; the key for that item has to stay unique across the grid.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

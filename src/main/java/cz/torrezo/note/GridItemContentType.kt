package cz.torrezo.note

/**
 * Returns the content type of the item at the given index in [items].
 */
class GridItemContentType(
    private val contentType: (GridItem) -> Any?,
    private val items: List<GridItem>,
) : (Int) -> Any? {
    /**
     * Index must be within items; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

package cz.torrezo.note

/**
 * Returns the content type of the item at the given index in [items].
 */
class NotesGridScreenNotesGridScreenLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure128x103x102x101x100x4(
    private val contentType: (GridItem) -> Any?,
    private val items: List<GridItem>,
) : (Int) -> Any? {
    /**
     * Index must be within items; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

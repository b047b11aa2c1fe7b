package cz.torrezo.note

// Maps an item index to the content type of the item at that index.
class PickerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws for an index outside items; the value is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

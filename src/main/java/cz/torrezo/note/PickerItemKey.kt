package cz.torrezo.note

// Maps an item index to the key of the item at that index.
class PickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Throws for an index outside items; keys must be unique in a lazy list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

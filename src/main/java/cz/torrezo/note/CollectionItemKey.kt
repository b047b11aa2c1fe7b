package cz.torrezo.note

/**
 * Stable item key: applies the key selector to the collection at the given index.
 */
class CollectionItemKey(
    private val `$key`: (Any) -> Any,
    private val `$items`: List<Collection>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return `$key`.invoke(`$items`[index])
    }
}

package cz.torrezo.note

/**
 * Maps an index to its content type via the selector; index must be within items.
 */
class CollectionItemContentType(
    private val `$contentType`: (Any) -> Any?,
    private val `$items`: List<Collection>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return `$contentType`.invoke(`$items`[index])
    }
}

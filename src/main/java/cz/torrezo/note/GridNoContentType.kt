package cz.torrezo.note

/**
 * Default content type of a grid item when none was given: always `null`.
 */
object GridNoContentType :
    (Any?) -> Nothing? {
    /**
     * The item is ignored, so every grid item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

package cz.torrezo.note

/**
 * Default contentType for every item: always null, so all rows share one type.
 */
object CollectionNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

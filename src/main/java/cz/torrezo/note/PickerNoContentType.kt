package cz.torrezo.note

// Default content type of a lazy list item: none.
object PickerNoContentType : (Any?) -> Any? {
    /**
     * Null gives every item the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}

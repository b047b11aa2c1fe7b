/*
 * Wraps a Collection as a grid entry keyed by its URI, sorted by name or time.
 */
package cz.torrezo.note

data class CollectionItem(
	val collection: Collection,
	val subPath: String = "",
) : GridItem {
	override val key get() = collection.uri.toString()
	override val time get() = collection.lastModified
	override val sortName get() = collection.name
}

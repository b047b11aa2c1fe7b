/*
 * Key, time and sort name shared by every grid entry type.
 */
package cz.torrezo.note

sealed interface GridItem {
	val key: String
	val time: Long
	val sortName: String
}

/*
 * Sorts grid items by their time value, smallest first, through compareValues.
 */
package cz.torrezo.note

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Oldest first. */
class OldestFirst : Comparator<GridItem> {
    override fun compare(a: GridItem, b: GridItem): Int = compareValues(a.time, b.time)
}

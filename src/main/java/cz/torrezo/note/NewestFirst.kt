package cz.torrezo.note

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Newest first. */
class NewestFirst : Comparator<GridItem> {
    /**
     * Arguments are swapped to reverse the order, so a null time comes last.
     */
    override fun compare(a: GridItem, b: GridItem): Int = compareValues(b.time, a.time)
}

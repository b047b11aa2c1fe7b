package cz.torrezo.note

import java.util.Comparator
import kotlin.comparisons.compareValues

/** A-Z by sort name. */
class NameAToZ : Comparator<GridItem> {
    /**
     * compareValues sorts a null sortName first.
     */
    override fun compare(a: GridItem, b: GridItem): Int = compareValues(a.sortName, b.sortName)
}

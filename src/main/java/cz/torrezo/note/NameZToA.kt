package cz.torrezo.note

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Z-A by sort name. */
class NameZToA : Comparator<GridItem> {
    /**
     * Swapped arguments reverse the A-Z order; a null sortName sorts last.
     */
    override fun compare(a: GridItem, b: GridItem): Int = compareValues(b.sortName, a.sortName)
}

/*
 * Draws the list row for the root folder with its name and count. The row is marked as picked
 * while no collection is current.
 */
package cz.torrezo.note

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Root entry of the collection list; picking it clears the current collection.
internal class RootCollectionRow(
    private val `$rootName`: String,
    private val `$rootCount`: Int,
    private val `$current`: Collection?,
    private val `$onPick`: (Collection?) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Copied to a local so remember keys on the callback itself and rebuilds the click lambda
        // only when that callback changes.
        val onPick = `$onPick`
        CollectionRow(
            "",
            `$rootName`,
            (`$rootCount`),
            `$current` == null,
            remember(onPick) {
                {
                    onPick(null)
                }
            },
        )
    }
}

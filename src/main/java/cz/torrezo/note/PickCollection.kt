/*
 * Click callback that reports its one fixed collection to the pick handler.
 */
package cz.torrezo.note

internal class PickCollection(
    private val `$onPick`: (Collection?) -> Unit,
    private val `$col`: Collection,
) : Function0<Unit> {
    override fun invoke() {
        `$onPick`.invoke(`$col`)
    }
}

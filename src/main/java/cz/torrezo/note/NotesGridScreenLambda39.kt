package cz.torrezo.note

import androidx.compose.runtime.MutableState

/**
 * Click callback capturing the model, collection and three screen states, forwarded unchanged to
 * collectionAction.
 */
class NotesGridScreenLambda39(
    private val `$model`: NotesViewModel,
    private val `$sync`: Collection,
    private val `$holding`: MutableState<Boolean>,
    private val `$editProbe`: MutableState<Any>,
    private val `$nonce`: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        collectionAction(
            `$model`,
            `$sync`,
            `$holding`,
            `$editProbe`,
            `$nonce`,
        )
    }
}

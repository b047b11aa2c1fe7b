package cz.torrezo.note

import androidx.compose.runtime.MutableState

/**
 * Click callback capturing the model, collection and three screen states, forwarded unchanged to
 * renameCollectionOrCurrent.
 */
class RenameCollectionAction(
    private val `$model`: NotesViewModel,
    private val `$sync`: Collection,
    private val `$holding`: MutableState<Boolean>,
    private val `$editProbe`: MutableState<String>,
    private val `$nonce`: MutableState<Collection?>,
) : Function0<Unit> {
    override fun invoke() {
        renameCollectionOrCurrent(
            `$model`,
            `$sync`,
            `$holding`,
            `$editProbe`,
            `$nonce`,
        )
    }
}

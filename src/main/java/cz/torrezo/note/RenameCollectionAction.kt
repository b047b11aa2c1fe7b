package cz.torrezo.note

import androidx.compose.runtime.MutableState

/**
 * Click callback capturing the model, collection and three screen states, forwarded unchanged to
 * renameCollectionOrCurrent.
 */
class RenameCollectionAction(
    private val `$model`: NotesViewModel,
    private val `$collection`: Collection,
    private val `$renamingCurrent`: MutableState<Boolean>,
    private val `$name`: MutableState<String>,
    private val `$renaming`: MutableState<Collection?>,
) : Function0<Unit> {
    override fun invoke() {
        renameCollectionOrCurrent(
            `$model`,
            `$collection`,
            `$renamingCurrent`,
            `$name`,
            `$renaming`,
        )
    }
}

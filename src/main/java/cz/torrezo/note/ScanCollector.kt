/*
 * A flow hands values to a collector one at a time, so each Boolean waits until the scan call for
 * the one before it returns.
 */
package cz.torrezo.note

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each emission to [NotesViewModel.scan]. */
internal class ScanCollector(private val model: NotesViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.scan(value)
    }
}

package uk.co.dorvevan.cis.cis.next.ui.patrol

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards every scanned tag ID to [PatrolCheckpointViewModel.onTagScanned].
 */
internal class TagScanCollector(
    private val viewModel: PatrolCheckpointViewModel
) : FlowCollector<String> {
    /**
     * Each tag is forwarded in arrival order. Repeated IDs are passed on unchanged.
     */
    override suspend fun emit(value: String) {
        viewModel.onTagScanned(value)
    }
}

package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Stateful site-form response detail host: creates the view model for
 * [responseId] and renders [SiteFormResponseDetailScreen] from its state.
 */
@Composable
fun SiteFormResponseDetailRoute(
    responseId: Int,
    onExit: () -> Unit,
) {
    // The factory runs only on first creation; later calls from the same owner return the cached
    // model, even for another responseId.
    val viewModel: SiteFormResponseDetailViewModel = viewModel(
        factory = SiteFormResponseDetailViewModel.Factory(responseId),
    )
    val state by viewModel.uiState.collectAsState()

    // Disabled, so system back is not intercepted here and falls through to the default handling.
    BackHandler(enabled = false) { onExit() }

    SiteFormResponseDetailScreen(
        state = state,
        onBack = onExit,
    )
}

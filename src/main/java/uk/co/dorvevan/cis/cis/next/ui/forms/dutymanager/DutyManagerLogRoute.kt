/*
 * Shows the duty manager log wizard for one version. It picks the screen for each of the four
 * steps from the view model's step value, and routes the system back button through that same
 * step. The view model is built with the application context. Both the final screen's submit
 * callback and a back press on step 0 end in onExit.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.dutymanager

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerVersion
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

/**
 * Entry-point composable for the Duty Manager Log feature for the given [DutyManagerVersion].
 */
@Composable
fun DutyManagerLogRoute(
    version: DutyManagerVersion,
    sessionManager: SessionManager,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val factory = DutyManagerLogViewModel.Factory(version, sessionManager, appContext)
    // viewModel() only invokes the factory when no instance exists yet in the current
    // ViewModelStore. Rebuilding the factory on each recomposition therefore keeps the same view
    // model and its draft.
    val viewModel: DutyManagerLogViewModel = viewModel(factory = factory)
    val uiState by viewModel.uiState.collectAsState()

    // When the user presses back: if mid-wizard go to previous step, otherwise exit.
    val onBack: () -> Unit = {
        when (uiState.step) {
            0 -> onExit()
            1 -> viewModel.onQuestionPrevious()
            else -> viewModel.onStepBack()
        }
    }
    BackHandler(onBack = onBack)

    when (uiState.step) {
        0 -> DutyManagerStep1ReportingInfoScreen(
            viewModel = viewModel,
            onNext = {},
        )
        1 -> DutyManagerStep2QuestionsScreen(
            viewModel = viewModel,
            onBack = {},
            onNext = {},
        )
        2 -> DutyManagerStep3SecuritySignScreen(
            viewModel = viewModel,
            onNext = {},
        )
        else -> DutyManagerStep4SubmitScreen(
            viewModel = viewModel,
            onSubmitted = onExit,
        )
    }
}

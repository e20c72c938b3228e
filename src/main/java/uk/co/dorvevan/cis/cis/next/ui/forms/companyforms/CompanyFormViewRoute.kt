/*
 * Chooses which screen to show for one company form, based on the view model's UI state. The
 * checks run in a fixed order: completed, finalise failed, finalising, a current question, and
 * then either a load error or a spinner. Each branch returns early, so only the first match
 * renders. The hardware back button always calls onExit.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.companyforms

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.components.ErrorState
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand

@Composable
fun CompanyFormViewRoute(
    formId: Int,
    sessionManager: SessionManager,
    onExit: () -> Unit,
) {
    // viewModel() keeps one instance per owner, so the factory's formId and sessionManager are
    // used only when that instance is first created.
    val viewModel: CompanyFormViewModel = viewModel(
        factory = CompanyFormViewModel.Factory(formId, sessionManager),
    )
    // collectAsState recomposes this route on each new uiState emission.
    val state by viewModel.uiState.collectAsState()

    // Hardware back leaves the form.
    BackHandler(onBack = onExit)

    // Terminal screens render full-screen, outside the gradient.
    if (state.step == CompanyFormStep.COMPLETED) {
        // The answer header id is shown as the reference for the submitted form.
        CompanyFormCompletedScreen(
            subject = state.subject,
            referenceId = state.answerHeaderId,
            onDone = onExit,
        )
        return
    }
    // The step checks come before the currentQuestion check, so a leftover question never hides
    // these finishing screens.
    if (state.step == CompanyFormStep.FINALISE_FAILED) {
        // This path retries with retryFinalise, not retryLoad, and falls back to fixed text when
        // finaliseError is null.
        CompanyFormFinaliseFailedScreen(
            errorMessage = state.finaliseError ?: "Couldn't finish the form.",
            onRetry = viewModel::retryFinalise,
            onExit = onExit,
        )
        return
    }
    if (state.step == CompanyFormStep.FINALISING) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                CircularProgressIndicator(color = WarmSand)
                Text(
                    text = "Finishing form…",
                    color = textOnNavyMuted,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
        }
        return
    }

    // The question screen gets the view model itself so it can send answers back.
    if (state.currentQuestion != null) {
        CompanyFormQuestionScreen(viewModel = viewModel, state = state, onExit = onExit)
        return
    }

    // This is reached only when no terminal step applies and no question is loaded yet.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
        contentAlignment = Alignment.Center,
    ) {
        if (state.errorMessage != null) {
            // The null fallback only satisfies the type, because the delegated state property
            // cannot be smart-cast.
            ErrorState(
                message = state.errorMessage ?: "",
                onRetry = viewModel::retryLoad,
            )
        } else {
            CircularProgressIndicator(color = WarmSand)
        }
    }
}

package uk.co.dorvevan.cis.cis.next.ui.forms.siteforms

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Ties [SiteFormViewModel] to the UI for one assigned form: the wizard or the
 * completion screen, plus the resume prompt and the leave confirmation.
 *
 * Every back trigger goes through the same exit check: with unsaved changes a
 * confirmation dialog is shown first, otherwise the screen is left at once.
 */
@Composable
fun SiteFormViewRoute(
    formId: Int,
    onExit: () -> Unit,
    onViewResponse: (Int) -> Unit,
) {
    val context = LocalContext.current
    // The factory gets the application context rather than the activity's, because the view model
    // can outlive the activity across configuration changes.
    val applicationContext = context.applicationContext
    // The factory runs only when this owner holds no SiteFormViewModel yet; an existing one is
    // reused with the formId it was built with.
    val viewModel: SiteFormViewModel = viewModel(
        factory = SiteFormViewModel.Factory(formId, applicationContext),
    )
    val uiState by viewModel.uiState.collectAsState()

    /** Whether the leave confirmation dialog is showing. */
    var showLeaveConfirm by remember { mutableStateOf(false) }
    /**
     * The single exit point for every back trigger on this screen: unsaved
     * changes get the confirmation dialog first; otherwise it just leaves.
     */
    val requestExit = {
        if (uiState.hasUnsavedChanges) {
            showLeaveConfirm = true
        } else {
            onExit()
        }
    }
    // The lambda is rebuilt on every recomposition and BackHandler takes the newest one, so the
    // unsaved-changes check always reads the current state.
    BackHandler(onBack = requestExit)

    // System back stays registered on the completion screen too, so it still goes through
    // requestExit.
    if (uiState.step == SiteFormStep.COMPLETED) {
        SiteFormCompletedScreen(
            subject = uiState.title,
            // Without a submitted response id there is no viewer to open.
            referenceId = uiState.submittedResponseId ?: 0,
            onViewResponse = uiState.submittedResponseId?.let { id -> { onViewResponse(id) } },
            onDone = onExit,
        )
    } else {
        SiteFormViewScreen(
            viewModel = viewModel,
            uiState = uiState,
            onBackRequested = requestExit,
        )
    }

    // The resume prompt cannot be dismissed by tapping outside or by back;
    // the only ways out are its two buttons.
    if (uiState.showResumePrompt) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(onClick = viewModel::onResumeDraft) { Text("Continue") }
            },
            dismissButton = {
                TextButton(onClick = viewModel::onDiscardDraft) { Text("Start a new response") }
            },
            title = { Text("Unsaved response found") },
            text = {
                Text(
                    "You have a saved, unfinished response for this form. " +
                        "Continue it, or start a new one?",
                )
            },
        )
    }

    if (showLeaveConfirm) {
        // Tapping outside or pressing back only closes this dialog and stays on the form. Only
        // "Discard and leave" calls discardEverything, and it does so before leaving.
        AlertDialog(
            onDismissRequest = { showLeaveConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        showLeaveConfirm = false
                        onExit()
                    },
                ) { Text("Keep draft and leave") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showLeaveConfirm = false
                        viewModel.discardEverything()
                        onExit()
                    },
                ) { Text("Discard and leave") }
            },
            title = { Text("Discard this response?") },
            text = { Text("You have unsaved changes that would be destroyed if you leave now.") },
        )
    }
}

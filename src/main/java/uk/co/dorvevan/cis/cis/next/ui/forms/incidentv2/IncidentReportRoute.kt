/*
 * Wraps the incident report screen with exit handling and a photo-upload recovery prompt. The view
 * model's uiState drives both dialogs. System back and the screen's own exit callback both go
 * through the same gate. That gate asks for confirmation only while a started report is
 * unsubmitted. A pending photo retry blocks the screen until the user retries or skips.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.incidentv2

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
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

/**
 * Entry point for the v2 Incident report. Hosts [IncidentReportScreen] and adds a
 * "don't lose partially-filled answers" back-press gate plus a photo-upload retry dialog.
 */
@Composable
fun IncidentReportRoute(
    sessionManager: SessionManager,
    onExit: () -> Unit,
) {
    // The factory hands sessionManager to the view model, and viewModel() returns the same
    // instance on every recomposition.
    val viewModel: IncidentReportViewModel = viewModel(factory = IncidentReportViewModel.Factory(sessionManager))
    val uiState by viewModel.uiState.collectAsState()
    // The leave-confirm flag is local composition state, not part of uiState, so the view model
    // never sees it.
    var showLeaveConfirm by remember { mutableStateOf(false) }
    // For example, headerLocked true and isSubmitted false opens the dialog. Once isSubmitted is
    // true, or before the header locks, exit happens at once.
    val requestExit = {
        if (uiState.headerLocked && !uiState.isSubmitted) {
            showLeaveConfirm = true
        } else {
            onExit()
        }
    }
    // Intercepts system back so it cannot skip the confirmation that the screen's own exit button
    // gets.
    BackHandler { requestExit() }
    IncidentReportScreen(viewModel = viewModel, onExit = requestExit)
    if (showLeaveConfirm) {
        AlertDialog(
            onDismissRequest = { showLeaveConfirm = false },
            confirmButton = {
                Button(onClick = {
                    showLeaveConfirm = false
                    onExit()
                }) { Text("Leave") }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveConfirm = false }) { Text("Keep editing") }
            },
            title = { Text("Leave this report?") },
            text = { Text("Your progress is saved as you go — your draft will be kept and can be reopened from the Inductions / Forms list.") },
        )
    }
    // The empty onDismissRequest means outside taps and back cannot close this dialog. It stays
    // until pendingPhotoRetry becomes null, and both buttons are disabled while a retry runs.
    uiState.pendingPhotoRetry?.let {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(
                    onClick = viewModel::retryPhotoUpload,
                    enabled = !uiState.isRetryingPhoto,
                ) { Text("Retry upload") }
            },
            dismissButton = {
                TextButton(
                    onClick = viewModel::skipPhotoUpload,
                    enabled = !uiState.isRetryingPhoto,
                ) { Text("Skip + continue") }
            },
            title = { Text("Photo upload failed") },
            text = {
                Text(
                    if (uiState.isRetryingPhoto) {
                        "Uploading…"
                    } else {
                        "Your answer was saved, but its photo failed to upload. Retry now, or skip it and continue without the photo."
                    }
                )
            },
        )
    }
}

package uk.co.dorvevan.cis.cis.next.ui.patrol

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.dorvevan.cis.cis.next.data.model.PatrolCheckPointModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolGpsTrackingService

private fun checkpointState(state: State<PatrolCheckpointUiState>) = state.value

private fun isOnline(isOnlineDelegate: State<Boolean>) = isOnlineDelegate.value

private fun isManualOffline(isManualOfflineDelegate: State<Boolean>) = isManualOfflineDelegate.value

private fun getTaskWizardCheckPoint(delegate: MutableState<PatrolCheckPointModel?>) = delegate.value

private fun setTaskWizardCheckPoint(delegate: MutableState<PatrolCheckPointModel?>, model: PatrolCheckPointModel?) { delegate.value = model }

private fun getEditingNotesCheckPoint(delegate: MutableState<PatrolCheckPointModel?>) = delegate.value

private fun setEditingNotesCheckPoint(delegate: MutableState<PatrolCheckPointModel?>, model: PatrolCheckPointModel?) { delegate.value = model }

private fun getShowCloseConfirm(delegate: MutableState<Boolean>) = delegate.value

private fun setShowCloseConfirm(delegate: MutableState<Boolean>, visible: Boolean) { delegate.value = visible }

private fun getShowCancelConfirm(delegate: MutableState<Boolean>) = delegate.value

private fun setShowCancelConfirm(delegate: MutableState<Boolean>, visible: Boolean) { delegate.value = visible }

private fun getLearnModeName(delegate: MutableState<String>) = delegate.value

private fun setLearnModeName(delegate: MutableState<String>, name: String) { delegate.value = name }

private fun getLocationPermissionDenied(delegate: MutableState<Boolean>) = delegate.value

private fun setLocationPermissionDenied(delegate: MutableState<Boolean>, denied: Boolean) { delegate.value = denied }

private fun onLocationPermissionResult(
    locationTracker: PatrolLocationTracker,
    context: Context,
    patrol: PatrolModel,
    session: PatrolSession,
    locationPermissionDenied: MutableState<Boolean>,
    stateDelegate: State<PatrolCheckpointUiState>,
    results: Map<String, Boolean>,
) {
    // A missing entry counts as not granted, and either fine or coarse location is enough to clear
    // the denied flag.
    val locationGranted = results[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        results[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    setLocationPermissionDenied(locationPermissionDenied, !locationGranted)
    // Tracking starts as soon as any of the requested permissions was granted.
    if (results.values.any { it }) {
        locationTracker.start()
        // The local tracker runs even for a closed checkpoint, but the background GPS service
        // starts only while it is still open.
        if (!checkpointState(stateDelegate).isClosed) {
            PatrolGpsTrackingService.start(
                context,
                patrol.patrolId,
                session.officerId,
                session.officerSession,
            )
        }
    }
}

private fun DisposableEffectScope.locationPermissionEffect(
    locationTracker: PatrolLocationTracker,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locationPermissionDenied: MutableState<Boolean>,
    context: Context,
): DisposableEffectResult {
    val permissions = mutableListOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )
    // The notification permission exists only from API 33, so older devices request location
    // alone.
    if (Build.VERSION.SDK_INT >= 33) {
        permissions.add(Manifest.permission.POST_NOTIFICATIONS)
    }
    // This sets the flag from the current permission before the request, so the screen shows the
    // right state until the result arrives.
    setLocationPermissionDenied(locationPermissionDenied, !locationTracker.hasLocationPermission())
    locationPermissionLauncher.launch(permissions.toTypedArray())
    // Leaving the composition stops both the tracker and the background service, so tracking never
    // outlives this screen.
    return onDispose {
        locationTracker.stop()
        PatrolGpsTrackingService.stop(context)
    }
}

private fun startScan(
    locationTracker: PatrolLocationTracker,
    viewModel: PatrolCheckpointViewModel,
    taskWizardCheckPoint: MutableState<PatrolCheckPointModel?>,
    checkPoint: PatrolCheckPointModel,
) {
    // A checkpoint with tasks opens the wizard first, and the location is read only for a quick
    // scan without tasks.
    if (checkPoint.tasks.isNotEmpty()) {
        setTaskWizardCheckPoint(taskWizardCheckPoint, checkPoint)
    } else {
        val (lat, lng) = locationTracker.getLastBestLocation()
        viewModel.beginQuickScan(checkPoint, lat, lng)
    }
}

private fun getScanProgress(progressDelegate: State<Float>) = progressDelegate.value

private fun onBackPressedWithConfirm(
    onBack: () -> Unit,
    stateDelegate: State<PatrolCheckpointUiState>,
    showCancelConfirm: MutableState<Boolean>,
) {
    // Confirmation is asked only when leaving would abandon work: at least one scan has been made
    // and the checkpoint is not closed.
    if (checkpointState(stateDelegate).scannedCount > 0 && !checkpointState(stateDelegate).isClosed) {
        setShowCancelConfirm(showCancelConfirm, true)
    } else {
        onBack()
    }
}

private fun onLearnModeDismiss(
    viewModel: PatrolCheckpointViewModel,
    stateDelegate: State<PatrolCheckpointUiState>,
) {
    // Dismissal is ignored while a learn-mode tag is still being added.
    if (!checkpointState(stateDelegate).isAddingLearnModeTag) {
        viewModel.dismissLearnMode()
    }
}

private fun getEarlyEndNote(delegate: MutableState<String>) = delegate.value

private fun setEarlyEndNote(delegate: MutableState<String>, note: String) { delegate.value = note }

/*
 * Runs one patrol on screen. It shows each checkpoint as scanned, synced, locked or open, with a
 * progress bar, and sends every scan into either a task wizard or a quick scan. Scans come from
 * the view model's autoOpenCheckPoint flow or from a row tap through onTagScanned. A pending scan
 * can then get notes and photos, an unknown tag can be named in learn mode, and the patrol can be
 * ended or left, each behind a confirmation. Patrol data and scan progress live in
 * PatrolCheckpointViewModel's uiState; the screen itself holds only which dialog is open and the
 * text being typed. On entry it asks for location permission, and for notifications on SDK 33 and
 * later; a grant starts the local PatrolLocationTracker and, unless the patrol is closed,
 * PatrolGpsTrackingService, and leaving the composition stops both. The top-level helpers take
 * State holders rather than plain values, so each event handler reads the state as it is when the
 * event fires.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import android.Manifest
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import java.io.File
import uk.co.dorvevan.cis.cis.next.CisPatrolApplication
import uk.co.dorvevan.cis.cis.next.data.model.PatrolCheckPointModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession
import uk.co.dorvevan.cis.cis.next.data.network.ConnectivityObserver
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolGpsTrackingService
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.ui.components.AppScreenHeader
import uk.co.dorvevan.cis.cis.next.ui.components.ConnectivityBadge
import uk.co.dorvevan.cis.cis.next.ui.components.ManualOfflineBanner
import uk.co.dorvevan.cis.cis.next.ui.guides.content.PatrolGuides
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.sos.SosButton
import uk.co.dorvevan.cis.cis.next.ui.theme.CardBorder
import uk.co.dorvevan.cis.cis.next.ui.theme.CardWhite
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.Ecru
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardMuted
import uk.co.dorvevan.cis.cis.next.ui.theme.OnCardPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.WarmSand
import uk.co.dorvevan.cis.cis.next.ui.theme.errorRed
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted

/**
 * A patrol run: the patrol's checkpoints, scanned by NFC tag or by a row tap, their tasks, notes
 * and photos, learn mode for unknown tags, and closing the patrol. GPS is tracked while the
 * screen is open on a patrol.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PatrolCheckpointScreen(
    patrol: PatrolModel,
    session: PatrolSession,
    sessionManager: SessionManager,
    onBack: () -> Unit,
    onComplete: () -> Unit,
    dutyOccurrenceId: Long? = null,
) {
    // The Activity context is kept only for toasts; the application context goes to the view model
    // factory and the tracker, because both live longer than this composition. The cast below
    // needs the application to be CisPatrolApplication, or it throws ClassCastException.
    val context = LocalContext.current
    val appContext = context.applicationContext
    // viewModel() returns the instance already held by the current ViewModelStoreOwner if there is
    // one. The factory, with this patrol and session, is used only the first time; later
    // recompositions with other arguments get the existing view model.
    val viewModel: PatrolCheckpointViewModel = viewModel(
        factory = PatrolCheckpointViewModel.Factory(
            patrol, session, sessionManager,
            (appContext as CisPatrolApplication).database.patrolDao(), appContext,
            patrolDutyOccurrenceId = dutyOccurrenceId,
        ),
    )
    // These stay as State objects rather than values so that the helper functions read the current
    // uiState when a callback runs, not the value captured at composition.
    val uiState = viewModel.uiState.collectAsState()
    val isOnline = ConnectivityObserver.isOnline.collectAsState()
    val isManualOffline = ConnectivityObserver.isManualOfflineOverride.collectAsState()
    // A non-null value opens the task wizard dialog for that checkpoint; the next holder does the
    // same for the notes sheet. Both are held with remember, so they survive recomposition but not
    // recreation of the Activity.
    val taskWizardCheckPoint = remember { mutableStateOf<PatrolCheckPointModel?>(null) }
    val editingNotesCheckPoint = remember { mutableStateOf<PatrolCheckPointModel?>(null) }
    val showCloseConfirm = remember { mutableStateOf(false) }
    val showCancelConfirm = remember { mutableStateOf(false) }
    // Filled from the view model's known name by the LaunchedEffect below and edited by the
    // learn-mode text field.
    val learnModeName = remember { mutableStateOf("") }
    // Sent to closePatrol only when not every checkpoint is scanned; a complete patrol closes with
    // a null note.
    val earlyEndNote = remember { mutableStateOf("") }
    // Drives the "Location is off" banner. It is set from the current permission state before the
    // request and then again from the request's result.
    val locationPermissionDenied = remember { mutableStateOf(false) }
    // Remembered so that the same tracker instance is started by the permission result and stopped
    // by onDispose.
    val locationTracker = remember { PatrolLocationTracker(appContext) }
    // Fraction of checkpoints scanned, animated between changes. For example, 3 of 8 gives 0.375;
    // a total of 0 gives 0 instead of dividing by zero.
    val scanProgress = animateFloatAsState(
        targetValue = uiState.value.let { if (it.totalCount > 0) it.scannedCount.toFloat() / it.totalCount else 0f },
        label = "scanProgress",
    )

    // The launcher has to be registered during composition. It is launched later, from the
    // DisposableEffect, and its result goes to onLocationPermissionResult.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        onLocationPermissionResult(locationTracker, appContext, patrol, session, locationPermissionDenied, uiState, results)
    }
    // Keyed on Unit, so the permission request runs once when the screen enters composition, and
    // its onDispose runs once when the screen leaves.
    DisposableEffect(Unit) {
        locationPermissionEffect(locationTracker, locationPermissionLauncher, locationPermissionDenied, appContext)
    }
    // Each message the view model emits is shown as a long toast. The collector restarts only if
    // the view model instance changes.
    LaunchedEffect(viewModel) {
        viewModel.toastEvents.collect { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
    }
    LaunchedEffect(viewModel) {
        // Each checkpoint emitted here, as from an NFC read, is routed by startScan to either the
        // task wizard or an immediate quick scan.
        viewModel.autoOpenCheckPoint.collect { startScan(locationTracker, viewModel, taskWizardCheckPoint, it) }
    }
    // A name the site already knows for a learn-mode tag is offered as the new checkpoint's name.
    LaunchedEffect(uiState.value.pendingLearnModeTagId, uiState.value.pendingLearnModeExistingName) {
        // The effect is keyed on both the tag and the name, so a new learn-mode tag resets the
        // field. When the site has no name for the tag, the field starts empty, which keeps "Add
        // checkpoint" disabled until something is typed.
        learnModeName.value = uiState.value.pendingLearnModeExistingName.orEmpty()
    }
    // System back follows the same rule as the header's back arrow: it asks for confirmation only
    // when there are scans on an open patrol.
    BackHandler { onBackPressedWithConfirm(onBack, uiState, showCancelConfirm) }

    // One snapshot of the state for this pass; the dialogs below read their values from it too.
    val state = uiState.value
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            AppScreenHeader(
                title = state.patrol.patrolName,
                onBack = { onBackPressedWithConfirm(onBack, uiState, showCancelConfirm) },
                subtitle = "${session.siteName} · ${session.officerName}",
                guide = PatrolGuides.CHECKPOINT,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The text shows the raw counts at once, while the bar beside it uses the animated
                // fraction and catches up.
                Column(modifier = Modifier.weight(1f).guideAnchor("checkpoint.progress")) {
                    Text(
                        "${state.scannedCount} of ${state.totalCount} checkpoints scanned",
                        color = textOnNavy,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    LinearProgressIndicator(
                        progress = { scanProgress.value },
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        color = WarmSand,
                        trackColor = textOnNavyMuted.copy(alpha = 0.3f),
                    )
                }
                // The badge's toggle flips the app-wide manual offline override on
                // ConnectivityObserver, not anything local to this screen.
                Box(modifier = Modifier.padding(start = 12.dp).guideAnchor("checkpoint.connectivity")) {
                    ConnectivityBadge(
                        isOffline = !isOnline.value,
                        isManualOffline = isManualOffline.value,
                        onToggleManual = { ConnectivityObserver.toggleManualOfflineOverride() },
                    )
                }
            }
            // The banner's resume action flips the same override back.
            ManualOfflineBanner(
                isManualOffline = isManualOffline.value,
                onResume = { ConnectivityObserver.toggleManualOfflineOverride() },
            )
            // When NFC is both unsupported and disabled, the unsupported message wins. Both
            // messages point to the row tap, which remains available either way.
            if (state.nfcUnsupported || state.nfcDisabled) {
                Text(
                    if (state.nfcUnsupported) "This device can't read NFC tags — tap a checkpoint to check in there."
                    else "NFC is turned off — turn it on, or tap a checkpoint to check in there.",
                    color = textOnNavyMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp).guideAnchor("checkpoint.nfc-fallback"),
                )
            }
            // Shown when neither fine nor coarse location was granted; scans still go ahead,
            // without a position.
            if (locationPermissionDenied.value) {
                Text(
                    "Location is off for this app — scans are saved without a position.",
                    color = textOnNavyMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                )
            }
            // The view model's current error, if any, shown in red above the list.
            state.errorMessage?.let {
                Text(it, color = errorRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
            }
            // weight(1f) gives the list all the space left over, so the End Patrol row stays
            // pinned to the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The index is used only to anchor the guide to the first row.
                itemsIndexed(state.displayCheckPoints) { index, checkPoint ->
                    val id = checkPoint.patrolCheckPointId
                    // A row is marked pending only while the view model's pendingScan belongs to
                    // it, and shows a spinner only while its id is the one being submitted.
                    CheckpointRow(
                        checkPoint = checkPoint,
                        scanned = id in state.scannedCheckPointIds,
                        synced = id in state.syncedCheckPointIds,
                        unlocked = viewModel.isUnlocked(checkPoint),
                        isPendingCommit = state.pendingScan?.checkPoint?.patrolCheckPointId == id,
                        isSubmitting = state.isSubmittingCheckPointId == id,
                        // A row tap stands in for the tag: the same sequence rule, then the scan.
                        onClick = { viewModel.onTagScanned(checkPoint.tagId.orEmpty()) },
                        onAddNotes = { editingNotesCheckPoint.value = checkPoint },
                        modifier = if (index == 0) Modifier.guideAnchor("checkpoint.first-checkpoint") else Modifier,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled while a close is running or after the patrol has closed, so closePatrol
                // cannot be started twice.
                Button(
                    onClick = { showCloseConfirm.value = true },
                    enabled = !state.isClosing && !state.isClosed,
                    modifier = Modifier.weight(1f).height(52.dp).guideAnchor("checkpoint.end-patrol"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = WarmSand, contentColor = DeepBlue),
                ) {
                    // A spinner replaces the label while the close is in flight.
                    if (state.isClosing) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = DeepBlue, strokeWidth = 2.dp)
                    } else {
                        Text("End Patrol", fontWeight = FontWeight.Bold)
                    }
                }
                // The SOS button sits beside End Patrol, so it is on screen throughout the patrol.
                SosButton(modifier = Modifier.padding(start = 16.dp))
            }
        }
    }

    // The wizard opens for a checkpoint that has tasks. Its dialog is cleared before
    // beginQuickScan runs, and the position is read when the wizard finishes, not when the tag was
    // read, so a long wizard records where the officer was at the end. usePlatformDefaultWidth =
    // false lets the sheet use the full screen width.
    taskWizardCheckPoint.value?.let { checkPoint ->
        Dialog(
            onDismissRequest = { taskWizardCheckPoint.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            PatrolTaskWizardSheet(
                tasks = checkPoint.tasks,
                onComplete = { answers, photos ->
                    taskWizardCheckPoint.value = null
                    val (lat, lng) = locationTracker.getLastBestLocation()
                    viewModel.beginQuickScan(checkPoint, lat, lng, answers, photos)
                },
                onCancel = { taskWizardCheckPoint.value = null },
            )
        }
    }

    // The pending scan is read once here and used to decide whether the notes sheet may stay open.
    val pending = state.pendingScan
    // The sheet stays open only while the pending scan is still for the checkpoint being edited.
    // If the scan was committed or replaced, the edit state is cleared during composition, which
    // triggers another pass without the sheet. On confirm, the notes and photos are stored before
    // the commit, so the committed scan carries them. Dismissing leaves the scan pending, and its
    // row still offers the add-notes button.
    editingNotesCheckPoint.value?.let { checkPoint ->
        if (pending == null || pending.checkPoint.patrolCheckPointId != checkPoint.patrolCheckPointId) {
            editingNotesCheckPoint.value = null
        } else {
            ScanCheckpointSheet(
                checkPoint = checkPoint,
                initialNotes = pending.notes,
                initialPhotos = pending.photos,
                onConfirm = { notes, photos ->
                    editingNotesCheckPoint.value = null
                    viewModel.updatePendingScan(notes, photos)
                    viewModel.commitPendingScan()
                },
                onDismiss = { editingNotesCheckPoint.value = null },
            )
        }
    }

    // Shown while the view model holds a tag that is not on this patrol. The name is trimmed
    // before confirmLearnMode. The button is disabled when the name is blank or an add is already
    // running, so one tag cannot be added twice.
    state.pendingLearnModeTagId?.let { tagId ->
        AlertDialog(
            onDismissRequest = { onLearnModeDismiss(viewModel, uiState) },
            title = { Text("New checkpoint") },
            text = {
                Column {
                    // The raw tag id is shown so the officer can tell which tag they read.
                    Text("Tag $tagId isn't on this patrol. Name it to add it as a checkpoint.")
                    OutlinedTextField(
                        value = learnModeName.value,
                        onValueChange = { learnModeName.value = it },
                        label = { Text("Checkpoint name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.confirmLearnMode(learnModeName.value.trim()) },
                    enabled = learnModeName.value.isNotBlank() && !state.isAddingLearnModeTag,
                ) { Text("Add checkpoint") }
            },
            dismissButton = { TextButton(onClick = { onLearnModeDismiss(viewModel, uiState) }) { Text("Cancel") } },
        )
    }

    // isComplete chooses the dialog: a complete patrol closes with a null note, and an incomplete
    // one sends whatever was typed as the reason. The dialog closes before closePatrol, and
    // onComplete runs only if the callback reports that the patrol closed.
    if (showCloseConfirm.value) {
        AlertDialog(
            onDismissRequest = { showCloseConfirm.value = false },
            title = { Text("End patrol?") },
            text = {
                if (state.isComplete) {
                    // Confirmation text for the complete case; no reason field is shown.
                    Text("Every checkpoint is scanned. Your scans are saved and the patrol ends.")
                } else {
                    Column {
                        // For example, with 5 of 8 scanned this reads "Only 5 of 8 checkpoints are
                        // scanned".
                        Text("Only ${state.scannedCount} of ${state.totalCount} checkpoints are scanned. Say why the patrol is ending early.")
                        OutlinedTextField(
                            value = earlyEndNote.value,
                            onValueChange = { earlyEndNote.value = it },
                            label = { Text("Reason") },
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showCloseConfirm.value = false
                    viewModel.closePatrol(if (state.isComplete) null else earlyEndNote.value) { closed ->
                        if (closed) onComplete()
                    }
                }) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { showCloseConfirm.value = false }) { Text("Cancel") } },
        )
    }

    // Leaving calls onBack only; nothing is closed or cleared, and the scans stay with the view
    // model and its data layer.
    if (showCancelConfirm.value) {
        AlertDialog(
            onDismissRequest = { showCancelConfirm.value = false },
            title = { Text("Leave this patrol?") },
            text = { Text("Your scans are kept and the patrol stays open until you end it.") },
            confirmButton = {
                TextButton(onClick = {
                    showCancelConfirm.value = false
                    onBack()
                }) { Text("Leave") }
            },
            dismissButton = { TextButton(onClick = { showCancelConfirm.value = false }) { Text("Stay") } },
        )
    }
}

// Checkpoint row: a card showing one checkpoint's sequence, its tag and status,
// and its action icons.
@Composable
private fun CheckpointRow(
    checkPoint: PatrolCheckPointModel,
    scanned: Boolean,
    synced: Boolean,
    unlocked: Boolean,
    isPendingCommit: Boolean,
    isSubmitting: Boolean,
    onClick: () -> Unit,
    onAddNotes: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A card can be tapped only until it is scanned, so a scanned checkpoint cannot be scanned
    // again from the list. Locked cards stay tappable and go through onTagScanned, where the
    // sequence rule decides. Scanned cards also sit lower, at an elevation of 1 rather than 5.
    Card(
        modifier  = modifier
            .fillMaxWidth()
            .clickable(enabled = !scanned, onClick = onClick),
        shape     = RoundedCornerShape(16.dp),
        colors    = CardDefaults.cardColors(containerColor = CardWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = if (scanned) 1.dp else 5.dp),
    ) {
        Row(
            modifier              = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Status/sequence icon badge
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        when {
                            // The badge colour checks scanned first, then locked, so a scanned
                            // card never looks locked.
                            scanned  -> WarmSand.copy(alpha = 0.15f)
                            !unlocked -> OnCardMuted.copy(alpha = 0.08f)
                            else     -> DeepBlue.copy(alpha = 0.06f)
                        },
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    // The submitting spinner takes precedence over every other badge, including
                    // the check mark.
                    isSubmitting -> CircularProgressIndicator(
                        modifier    = Modifier.size(18.dp),
                        color       = WarmSand,
                        strokeWidth = 2.dp,
                    )
                    // Once scanned, the check mark replaces the sequence number.
                    scanned -> Icon(
                        imageVector     = Icons.Filled.Check,
                        contentDescription = null,
                        modifier        = Modifier.size(20.dp),
                        tint            = WarmSand,
                    )
                    // A locked, unscanned checkpoint shows a lock; any other shows its sequence
                    // number.
                    !unlocked -> Icon(
                        imageVector     = Icons.Filled.Lock,
                        contentDescription = null,
                        modifier        = Modifier.size(18.dp),
                        tint            = OnCardMuted,
                    )
                    else -> Text(
                        text       = "${checkPoint.sequence}",
                        color      = DeepBlue,
                        fontSize   = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Column(modifier = Modifier.weight(1f).padding(start = 14.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A null or blank tag name falls back to the sequence, e.g. "Checkpoint 3". The
                // name is muted only when the card is both locked and unscanned.
                Text(
                    text       = checkPoint.tagName?.takeIf { it.isNotBlank() }
                                   ?: "Checkpoint ${checkPoint.sequence}",
                    color      = if (!unlocked && !scanned) OnCardMuted else OnCardPrimary,
                    fontSize   = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The first matching case wins. A pending commit reads as "tap to add notes" even
                // when scanned. A scanned but unsynced checkpoint reads "Scanned — pending sync",
                // and an unscanned locked one reads "Locked".
                Text(
                    text     = when {
                        isPendingCommit -> "Scanned — tap to add notes or photos"
                        scanned && synced -> "Synced"
                        scanned          -> "Scanned — pending sync"
                        !unlocked        -> "Locked — scan earlier checkpoints first"
                        else             -> "Tap to scan"
                    },
                    color    = OnCardMuted,
                    fontSize = 12.sp,
                )
            }

            // The trailing slot shows the add-notes button for the pending scan, a cloud status
            // icon for other scanned checkpoints, and nothing otherwise.
            if (isPendingCommit) {
                IconButton(
                    onClick = onAddNotes,
                    modifier = Modifier.guideAnchor("checkpoint.add-notes"),
                ) {
                    Icon(
                        imageVector     = Icons.Filled.CloudQueue,
                        contentDescription = "Add notes or photos",
                        modifier        = Modifier.size(20.dp),
                        tint            = WarmSand,
                    )
                }
            } else if (scanned) {
                // The cloud icon and its colour follow the synced flag: a tinted cloud with a tick
                // when synced, and a muted queued cloud otherwise.
                Icon(
                    imageVector     = if (synced) Icons.Filled.CloudDone else Icons.Filled.CloudQueue,
                    contentDescription = if (synced) "Synced" else "Pending sync",
                    modifier        = Modifier.size(18.dp),
                    tint            = if (synced) WarmSand else OnCardMuted,
                )
            }
        }
    }
}

// Bottom sheet shown when a checkpoint is scanned: notes field, photo strip and confirm button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScanCheckpointSheet(
    checkPoint: PatrolCheckPointModel,
    initialNotes: String = "",
    initialPhotos: List<File> = emptyList(),
    onConfirm: (notes: String, photos: List<File>) -> Unit,
    onDismiss: () -> Unit
) {
    // remember reads the initial values only on the sheet's first composition. Because the screen
    // composes a new sheet each time editing starts, it opens with the pending scan's current
    // notes and photos.
    var notes by remember { mutableStateOf(initialNotes) }
    var photos by remember { mutableStateOf(initialPhotos) }
    // skipPartiallyExpanded = false lets the sheet rest half open before it is dragged up.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Same fallback rule as the checkpoint row, so the sheet's heading matches the row.
    val tagName = checkPoint.tagName?.takeIf { it.isNotBlank() } ?: "Checkpoint ${checkPoint.sequence}"

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = CardWhite,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Icon + heading ────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        brush = Brush.linearGradient(listOf(WarmSand, Ecru)),
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Nfc, contentDescription = null, tint = DeepBlue)
            }

            Text(
                text = tagName,
                modifier = Modifier.padding(top = 12.dp),
                color = OnCardPrimary,
                fontSize = 19.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Add notes or photos for this checkpoint",
                modifier = Modifier.padding(top = 2.dp, bottom = 20.dp),
                color = OnCardMuted,
                fontSize = 13.sp,
            )

            // ── Notes ─────────────────────────────────────────────────────────
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("Add a note…", color = OnCardMuted, fontSize = 14.sp)
                },
                minLines = 3,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor     = OnCardPrimary,
                    unfocusedTextColor   = OnCardPrimary,
                    focusedBorderColor   = WarmSand,
                    unfocusedBorderColor = CardBorder,
                    focusedLabelColor    = WarmSand,
                    unfocusedLabelColor  = OnCardMuted,
                ),
            )

            // ── Photos ────────────────────────────────────────────────────────
            Text(
                text = "Photos (optional)",
                modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
                color = OnCardMuted,
                fontSize = 12.sp,
            )

            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Thumbnails are keyed by absolute path, so every photo in the list must have a
                // distinct path. Removing a photo drops its first equal entry from the list.
                items(photos, key = { it.absolutePath }) { photo ->
                    Box(modifier = Modifier.size(72.dp)) {
                        AsyncImage(
                            model = photo,
                            contentDescription = "Photo",
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        // Remove button
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(DeepBlue.copy(alpha = 0.75f))
                                .clickable { photos = photos - photo },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = "Remove",
                                tint = Color.White,
                                modifier = Modifier.size(12.dp),
                            )
                        }
                    }
                }
                // The add tile is always the last item in the strip. Each captured file is
                // appended to the end of the list, and capture errors produce no message here.
                item {
                    AddPhotoButton(
                        modifier = Modifier.size(72.dp),
                        onPhotoCaptured = { photos = photos + it },
                        onError = {},
                    ) {
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(WarmSand.copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Filled.Add,
                                contentDescription = "Add photo",
                                tint = DeepBlue,
                                modifier = Modifier.size(24.dp),
                            )
                        }
                    }
                }
            }

            // ── Confirm ───────────────────────────────────────────────────────
            Button(
                onClick = { onConfirm(notes, photos) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp, bottom = 24.dp)
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = WarmSand,
                    contentColor   = DeepBlue,
                ),
            ) {
                // Confirm hands back the notes and photos as they are, with nothing trimmed or
                // filtered.
                Text(
                    text = "Confirm Checkpoint",
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Location counts as granted if either fine or coarse was granted; for example, coarse alone hides
 * the banner. The background GPS service is started only for a patrol that is not closed, while
 * the local tracker starts whenever the check below passes.
 */
private fun onLocationPermissionResult(
    locationTracker: PatrolLocationTracker,
    context: Context,
    patrol: PatrolModel,
    session: PatrolSession,
    locationPermissionDenied: MutableState<Boolean>,
    uiState: State<PatrolCheckpointUiState>,
    results: Map<String, Boolean>,
) {
    val locationGranted = results[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        results[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    locationPermissionDenied.value = !locationGranted
    // Tracking starts as soon as any of the requested permissions was granted.
    if (results.values.any { it }) {
        locationTracker.start()
        if (!uiState.value.isClosed) {
            PatrolGpsTrackingService.start(
                context,
                patrol.patrolId,
                session.officerId,
                session.officerSession,
            )
        }
    }
}

/**
 * Builds the list of permissions to request. POST_NOTIFICATIONS exists only from API 33, so it is
 * added only there. The denied flag is set from the current permissions before the request, so the
 * banner is right while the system dialog is up. The returned onDispose stops both the tracker and
 * the GPS service when the screen leaves composition.
 */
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
    if (Build.VERSION.SDK_INT >= 33) {
        permissions.add(Manifest.permission.POST_NOTIFICATIONS)
    }
    locationPermissionDenied.value = !locationTracker.hasLocationPermission()
    locationPermissionLauncher.launch(permissions.toTypedArray())
    return onDispose {
        locationTracker.stop()
        PatrolGpsTrackingService.stop(context)
    }
}

/**
 * A checkpoint with tasks opens the wizard, and its scan begins only when the wizard completes.
 * One without tasks begins a quick scan at once, using the tracker's last best position.
 */
private fun startScan(
    locationTracker: PatrolLocationTracker,
    viewModel: PatrolCheckpointViewModel,
    taskWizardCheckPoint: MutableState<PatrolCheckPointModel?>,
    checkPoint: PatrolCheckPointModel,
) {
    if (checkPoint.tasks.isNotEmpty()) {
        taskWizardCheckPoint.value = checkPoint
    } else {
        val (lat, lng) = locationTracker.getLastBestLocation()
        viewModel.beginQuickScan(checkPoint, lat, lng)
    }
}

/**
 * Confirmation is asked only when leaving would leave an open patrol with scans in it. With no
 * scans, or after the patrol has closed, back leaves at once; for example, a scannedCount of 0
 * goes straight to onBack.
 */
private fun onBackPressedWithConfirm(
    onBack: () -> Unit,
    uiState: State<PatrolCheckpointUiState>,
    showCancelConfirm: MutableState<Boolean>,
) {
    if (uiState.value.scannedCount > 0 && !uiState.value.isClosed) {
        showCancelConfirm.value = true
    } else {
        onBack()
    }
}

/**
 * While the learn-mode tag is being added, both Cancel and outside taps are ignored, so the dialog
 * stays until the view model finishes the add.
 */
private fun onLearnModeDismiss(
    viewModel: PatrolCheckpointViewModel,
    uiState: State<PatrolCheckpointUiState>,
) {
    if (!uiState.value.isAddingLearnModeTag) {
        viewModel.dismissLearnMode()
    }
}


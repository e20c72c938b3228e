package uk.co.dorvevan.cis.cis.next.ui.patrol

import android.content.Context
import android.nfc.NfcAdapter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import uk.co.dorvevan.cis.cis.next.data.device.InstallId
import uk.co.dorvevan.cis.cis.next.data.logs.AppLogs
import uk.co.dorvevan.cis.cis.next.data.model.PatrolAddTagV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolCheckPointModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolCloseV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolScanSubmitTaskDto
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule
import uk.co.dorvevan.cis.cis.next.data.patrol.ActivePatrolStore
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolException
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolRepository
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolSyncManager
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PatrolDao
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PendingPatrolCloseEntity
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PendingPatrolPhotoEntity
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PendingPatrolScanEntity
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.nfc.NfcTagBus

// ViewModel holding patrol, offline-queue and scan state for the
// patrol checkpoint screen.
//
// Owns:
//   UI state      — scanned-checkpoint id set, pending scan draft,
//                   isSubmittingCheckPointId, submission flags, error
//                   messages and the patrol's checkpoint list.
//   Scan stream   — collects NfcTagBus.scans and dispatches each tag
//                   to the matching checkpoint or to learn mode.
//   Offline sync  — scans are written to the local queue
//                   (PendingPatrolScanEntity) and drained by
//                   PatrolSyncManager; closing the patrol queues a
//                   PendingPatrolCloseEntity when the POST throws
//                   IOException.
//   Patrol status — closePatrol(...).
class PatrolCheckpointViewModel(
    patrol: PatrolModel,
    private val session: PatrolSession,
    private val sessionManager: SessionManager,
    private val dao: PatrolDao,
    private val appContext: Context,
    // Backend record id of the duty occurrence this patrol
    // run belongs to (null for ambient patrols). Threaded
    // into every queued scan and close row.
    private val patrolDutyOccurrenceId: Long? = null,
) : ViewModel() {

    private val repository = PatrolRepository()
    /**
     * Locale.US keeps month abbreviations in English whatever the device locale is.
     */
    private val scanTimeFormat = SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US)

    internal val _uiState = MutableStateFlow(
        PatrolCheckpointUiState(
            patrol = patrol,
        ),
    )
    val uiState: StateFlow<PatrolCheckpointUiState> = _uiState.asStateFlow()

    // Active-patrol buffer — restore the run after a process death (resume
    // the SAME runId + any in-flight scan draft) or start a fresh one.
    private val activeStore = ActivePatrolStore(appContext)
    private val runId: String
    private val restoredDraft: PersistedDraft?

    init {
        val saved = activeStore.load()
        // Resume only when both the patrol id and the officer session match the stored run. Any
        // other patrol or officer starts a new runId and overwrites the stored run.
        if (saved != null &&
            saved.patrol.patrolId == patrol.patrolId &&
            saved.session.officerSession == session.officerSession
        ) {
            // Process death mid-patrol -> resume the SAME run.
            runId = saved.runId
            restoredDraft = saved.pendingDraftJson?.let {
                // A draft that fails to parse is dropped rather than failing init; the run itself
                // still resumes with the same runId.
                runCatching { NetworkModule.gson.fromJson(it, PersistedDraft::class.java) }.getOrNull()
            }
        } else {
            runId = UUID.randomUUID().toString()
            restoredDraft = null
            activeStore.save(
                ActivePatrolStore.Active(
                    patrol = patrol,
                    session = session,
                    runId = runId,
                    patrolDutyOccurrenceId = patrolDutyOccurrenceId,
                ),
            )
        }
    }

    // One-shot toast events (learn-mode refusal, sequence-lock
    // rejection, learn-mode results). `extraBufferCapacity = 1` so a
    // single event fired before a collector resumes is buffered;
    // further events are dropped while the buffer is full.
    private val _toastEvents = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val toastEvents: SharedFlow<String> = _toastEvents.asSharedFlow()

    // One-shot event fired when a scanned tag matches an unlocked,
    // not-yet-scanned checkpoint, so the screen can open it.
    private val _autoOpenCheckPoint = MutableSharedFlow<PatrolCheckPointModel>(extraBufferCapacity = 1)
    val autoOpenCheckPoint: SharedFlow<PatrolCheckPointModel> =
        _autoOpenCheckPoint.asSharedFlow()

    // Sequence numbers handed to checkpoints added through learn mode.
    private var newTagSequence: Int = 100_000

    init {
        // NFC device-state snapshot, taken once at VM init.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(appContext)
        // NFC state is read once; turning NFC on or off later does not update these flags.
        _uiState.update {
            it.copy(
                nfcUnsupported = nfcAdapter == null,
                nfcDisabled = nfcAdapter != null && !nfcAdapter.isEnabled,
            )
        }

        // Restore an in-flight scan draft (photos + task answers intact)
        // after a process death. Mark it scanned so it can't double-fire.
        restoredDraft?.let { draft ->
            patrol.checkPoints.firstOrNull {
                // If the saved checkpoint id is no longer in this patrol, the draft is not
                // restored.
                it.patrolCheckPointId == draft.checkPointId
            }?.let { cp ->
                val answers: List<PatrolScanSubmitTaskDto> =
                    draft.taskAnswersJson?.let {
                        runCatching {
                            // The TypeToken carries the element type that erasure strips from
                            // List, so Gson builds PatrolScanSubmitTaskDto items instead of
                            // generic maps. Bad JSON gives an empty answer list.
                            NetworkModule.gson.fromJson<List<PatrolScanSubmitTaskDto>>(
                                it,
                                TypeToken
                                    .getParameterized(List::class.java, PatrolScanSubmitTaskDto::class.java)
                                    .type,
                            )
                        }.getOrNull()
                    } ?: emptyList()
                // Photo files deleted since the draft was saved are left out, so the restored
                // draft only points at files that exist.
                val photos = draft.photoPaths.map { File(it) }.filter { f -> f.exists() }
                val taskPhotos = draft.taskPhotoPaths.map { File(it) }.filter { f -> f.exists() }
                // The restored checkpoint is marked scanned so a repeat tap on its tag is ignored
                // instead of opening a second draft.
                _uiState.update {
                    it.copy(
                        scannedCheckPointIds = it.scannedCheckPointIds +
                            cp.patrolCheckPointId,
                        pendingScan = PendingScanDraft(
                            checkPoint = cp,
                            scanTime = draft.scanTime,
                            lat = draft.lat,
                            lng = draft.lng,
                            notes = draft.notes,
                            photos = photos,
                            taskAnswers = answers,
                            taskPhotos = taskPhotos,
                        ),
                    )
                }
            }
        }

        // Subscribe to NFC tag scans.
        viewModelScope.launch {
            NfcTagBus.scans.collect(TagScanCollector(this@PatrolCheckpointViewModel))
        }

        // Reactively collect the local scan queue for this patrol. Scans of an earlier, closed run
        // are excluded from progress, so a patrol run again starts unscanned.
        viewModelScope.launch {
            dao.observeScansForPatrol(patrol.patrolId)
                .map { scans -> scans.filterNot { it.excludedFromProgress } }
                .collect(ScanResultsCollector(this@PatrolCheckpointViewModel))
        }
    }

    /**
     * Sequence-lock check. A checkpoint is unlocked when every
     * checkpoint that comes BEFORE it in `orderedCheckPoints` either:
     *   • has `forceSequenceScan == false`, OR
     *   • has already been scanned.
     */
    fun isUnlocked(checkPoint: PatrolCheckPointModel): Boolean {
        val ordered = _uiState.value.orderedCheckPoints
        val index = ordered.indexOf(checkPoint)
        // Index 0 (first checkpoint) and -1 (not in the ordered list) both count as unlocked.
        if (index <= 0) return true
        for (i in 0 until index) {
            val predecessor = ordered[i]
            // Only forced predecessors can block. Example: with ordered [A forced, B not forced,
            // C], C is locked until A is scanned, whatever B's state.
            if (!predecessor.forceSequenceScan) continue
            if (predecessor.patrolCheckPointId in _uiState.value.scannedCheckPointIds) {
                continue
            }
            return false
        }
        return true
    }

    /**
     * Called for every scanned tag id.
     *
     * An unknown tag goes through [LearnModePolicy]: either a refusal
     * toast, or a learn-mode prompt (pendingLearnModeTagId) plus a
     * lookup of any existing tag name on the site.
     *
     * A known tag is ignored when already scanned, rejected with a
     * toast naming the blocking checkpoint when sequence-locked, and
     * otherwise commits any pending scan and auto-opens the checkpoint.
     */
    fun onTagScanned(tagId: String) {
        // Both sides are normalized so a tag read in a different form still matches its
        // checkpoint.
        val normalizedTagId = NfcTagBus.normalize(tagId)
        val state = _uiState.value
        val matched = state.orderedCheckPoints.firstOrNull {
           NfcTagBus.normalize(it.tagId) == normalizedTagId
        }

        // Scanned tag doesn't belong to the patrol — fall through to learn mode which lets
        // the operator label it as a brand-new checkpoint.
        if (matched == null) {
            // A missing current user counts as learn mode off.
            val isPatrolLearnMode = sessionManager.currentUser.value?.isAppUserPatrolLearnMode == true
            when (val decision = LearnModePolicy.onUnknownTag(isPatrolLearnMode, normalizedTagId, state.patrol.patrolName)) {
                is LearnModePolicy.Decision.Refuse -> {
                    _toastEvents.tryEmit(decision.message)
                    return
                }
                LearnModePolicy.Decision.Prompt -> Unit
            }
            // The previous existing name is cleared first so a name looked up for an earlier tag
            // is never shown against this one.
            _uiState.update {
                it.copy(
                    pendingLearnModeTagId = normalizedTagId,
                    pendingLearnModeExistingName = null,
                )
            }
            viewModelScope.launch {
                // A failed lookup only leaves the name empty; the prompt stays open.
                val existingName = runCatching {
                    repository.lookupTag(normalizedTagId, state.patrol.siteId)
                }.getOrNull()
                    ?.takeIf { it.exists }
                    ?.name
                // The user may have dismissed the prompt or scanned another tag while the lookup
                // ran, so the result is applied only if the prompt is still for this tag.
                if (_uiState.value.pendingLearnModeTagId == normalizedTagId) {
                    _uiState.update { it.copy(pendingLearnModeExistingName = existingName) }
                }
            }
            return
        }

        // Already scanned — ignore.
        if (matched.patrolCheckPointId in state.scannedCheckPointIds) return

        // Sequence gate.
        if (!isUnlocked(matched)) {
            val ordered = state.orderedCheckPoints
            val myIndex = ordered.indexOfFirst { it.patrolCheckPointId == matched.patrolCheckPointId }
            // The nearest unscanned forced checkpoint before this one is named. isUnlocked
            // returned false, so at least one exists.
            val predecessor = ordered
                .take(myIndex)
                .lastOrNull { it.forceSequenceScan && it.patrolCheckPointId !in state.scannedCheckPointIds }

            // tryEmit drops the toast if the one-slot buffer is still full.
            _toastEvents.tryEmit(
                "Please scan '${predecessor?.tagName} (${predecessor?.sequence})' " +
                    "before this tag for patrol '${state.patrol.patrolName}'.",
            )
            return
        }

        // Matched + unlocked → commit any in-flight scan, then open
        // the target checkpoint.
        commitPendingScan()
        _autoOpenCheckPoint.tryEmit(matched)
    }

    /** Cancel the learn-mode prompt without creating a checkpoint. */
    fun dismissLearnMode() {
        _uiState.update {
            it.copy(
                pendingLearnModeTagId = null,
                pendingLearnModeExistingName = null,
            )
        }
    }

    /**
     * Commit a learn-mode scan.
     *
     * Two paths:
     *  • Online — [PatrolRepository.addTag] returns the new checkpoint
     *    id, which is appended to the local patrol for immediate visibility.
     *  • Offline — if the call throws [IOException], the tag is queued
     *    via [queueLearnModeTag] and drained by [PatrolSyncManager] later.
     */
    fun confirmLearnMode(name: String) {
        // Without an open learn-mode prompt there is nothing to confirm.
        val tagId = _uiState.value.pendingLearnModeTagId ?: return
        val patrolId = _uiState.value.patrol.patrolId
        viewModelScope.launch {
            _uiState.update { it.copy(isAddingLearnModeTag = true) }
            try {
                val newId = repository.addTag(
                    PatrolAddTagV2Request(
                        OfficerSession = session.officerSession,
                        TagId = tagId,
                        Name = name,
                        PatrolId = patrolId,
                    ),
                )
                AppLogs.logPointAdded(name, "${session.officerName} · ${_uiState.value.patrol.patrolName}")
                // Learned checkpoints take sequences from 100000 upward: the first gets 100000,
                // the next 100001. forceSequenceScan false means they never lock other
                // checkpoints.
                _uiState.update { current ->
                    val newPoint = PatrolCheckPointModel(
                        patrolCheckPointId = newId,
                        tagId = tagId,
                        tagName = name,
                        sequence = newTagSequence++,
                        forceSequenceScan = false,
                    )
                    current.copy(
                        patrol = current.patrol.copy(
                            checkPoints = current.patrol.checkPoints + newPoint,
                        ),
                        pendingLearnModeTagId = null,
                        pendingLearnModeExistingName = null,
                        isAddingLearnModeTag = false,
                    )
                }
                _toastEvents.tryEmit("Tag added to patrol checkpoints.")
            } catch (e: PatrolException) {
                _uiState.update {
                    it.copy(
                        errorMessage = e.message ?: "Failed to add tag.",
                        isAddingLearnModeTag = false,
                    )
                }
            } catch (e: IOException) {
                // Offline path — queue locally; the sync worker replays it
                // once connectivity is back.
                queueLearnModeTag(tagId, name, patrolId)
            }
        }
    }

    /**
     * Queue a `-NEW-TAG-` scan locally after the [PatrolRepository.addTag]
     * call throws [IOException], and add the tag to the local patrol with
     * checkpoint id 0 until it syncs.
     */
    private suspend fun queueLearnModeTag(tagId: String, name: String, patrolId: Int) {
        try {
            dao.insertScan(
                PendingPatrolScanEntity(
                    patrolId = patrolId,
                    patrolName = _uiState.value.patrol.patrolName,
                    patrolCheckPointId = 0,
                    userId = session.officerId,
                    tagId = tagId,
                    tagName = name,
                    notes = "-NEW-TAG-",
                    scanTime = scanTimeFormat.format(Date()),
                    startedOn = null,
                    completedOn = null,
                    lat = 0.0,
                    lng = 0.0,
                    deviceId = InstallId.value,
                    appVersion = appVersionName(),
                    tasksJson = null,
                    patrolDutyOccurrenceId = patrolDutyOccurrenceId,
                    officerSession = session.officerSession,
                    runId = runId,
                ),
            )
            // The sync manager is kicked only after the row is in Room, so it has something to
            // send.
            PatrolSyncManager.kick()
            // No server-assigned checkpoint id yet, so the local entry
            // uses id 0 (beginQuickScan refuses scans of it).
            _uiState.update { current ->
                val newPoint = PatrolCheckPointModel(
                    patrolCheckPointId = 0,
                    tagId = tagId,
                    tagName = name,
                    sequence = newTagSequence++,
                    forceSequenceScan = false,
                )
                current.copy(
                    patrol = current.patrol.copy(
                        checkPoints = current.patrol.checkPoints + newPoint,
                    ),
                    pendingLearnModeTagId = null,
                    pendingLearnModeExistingName = null,
                    isAddingLearnModeTag = false,
                )
            }
            _toastEvents.tryEmit(
                "No connection — tag queued. It will be added to the patrol " +
                    "when you're back online.",
            )
        } catch (e: Exception) {
            // Even the local insert failed — tell the user the tag
            // couldn't be queued.
            _uiState.update {
                it.copy(
                    errorMessage = "No connection — couldn't queue this tag. " +
                        "Try again once you're back online.",
                    isAddingLearnModeTag = false,
                )
            }
        }
    }

    /**
     * Start a scan of [checkPoint]: captures the scan time, marks the
     * checkpoint scanned and stores a [PendingScanDraft] that
     * [updatePendingScan] can edit until it is committed.
     *
     * A `patrolCheckPointId` of 0 means a learn-mode tag that hasn't
     * synced yet, so the scan is refused.
     */
    fun beginQuickScan(
        checkPoint: PatrolCheckPointModel,
        lat: Double,
        lng: Double,
        taskAnswers: List<PatrolScanSubmitTaskDto> = emptyList(),
        // Task photo attachments, queued with the scan by
        // [flushPendingScan].
        taskPhotos: List<File> = emptyList(),
    ) {
        // Unsynced new-tag checkpoint.
        if (checkPoint.patrolCheckPointId == 0) {
            // Id 0 has no server record to attach a scan to, so the scan is refused and no draft
            // is created.
            _uiState.update {
                it.copy(
                    errorMessage =
                        "This tag hasn't synced to the server yet. " +
                            "Wait for it to sync, then refresh the patrol.",
                )
            }
            return
        }

        // The checkpoint is marked scanned at once so a repeat tap is ignored before the scan
        // reaches the queue.
        _uiState.update { current ->
            current.copy(
                scannedCheckPointIds =
                    current.scannedCheckPointIds + checkPoint.patrolCheckPointId,
                pendingScan = PendingScanDraft(
                    checkPoint = checkPoint,
                    scanTime = scanTimeFormat.format(Date()),
                    lat = lat,
                    lng = lng,
                    taskAnswers = taskAnswers,
                    taskPhotos = taskPhotos,
                ),
            )
        }
        // The draft is persisted after the state update, so the stored copy matches what the
        // dialog shows.
        persistPendingDraft() // crash-safety — persist the draft
    }

    // Write the current draft (or null when there is none) to the
    // active-patrol buffer.
    private fun persistPendingDraft() {
        // Files are stored as absolute paths. Empty task answers are stored as null, which restore
        // turns back into an empty list.
        val json = _uiState.value.pendingScan?.let { draft ->
            NetworkModule.gson.toJson(
                PersistedDraft(
                    checkPointId = draft.checkPoint.patrolCheckPointId,
                    scanTime = draft.scanTime,
                    lat = draft.lat,
                    lng = draft.lng,
                    notes = draft.notes,
                    photoPaths = draft.photos.map { it.absolutePath },
                    taskAnswersJson = draft.taskAnswers.takeIf { it.isNotEmpty() }
                        ?.let { NetworkModule.gson.toJson(it) },
                    taskPhotoPaths = draft.taskPhotos.map { it.absolutePath },
                ),
            )
        }
        // A null value clears the stored draft.
        activeStore.updateDraft(json)
    }

    /**
     * Replace the notes and photos of the in-flight [PendingScanDraft].
     */
    fun updatePendingScan(notes: String, photos: List<File>) {
        _uiState.update { current ->
            val pending = current.pendingScan ?: return@update current
            current.copy(
                pendingScan = pending.copy(notes = notes, photos = photos),
            )
        }
        persistPendingDraft() // keep the durable draft in sync with dialog edits
    }

    /**
     * Commit the in-flight pending scan to the offline sync queue.
     * Detaches the draft synchronously (no double-commit), then inserts
     * the scan + photos in a coroutine.
     */
    fun commitPendingScan() {
        // takePendingScan detaches the draft synchronously, so a second call returns null and
        // cannot queue the scan twice.
        val draft = takePendingScan() ?: return
        viewModelScope.launch { flushPendingScan(draft) }
    }

    /** Suspend variant: detach and insert the pending scan, if any. */
    private suspend fun flushPendingScan() {
        val draft = takePendingScan() ?: return
        flushPendingScan(draft)
    }

    /**
     * Detach the in-flight draft synchronously, mark its checkpoint as
     * pending and clear the persisted draft.
     */
    private fun takePendingScan(): PendingScanDraft? {
        var taken: PendingScanDraft? = null
        // The lambda of update can run more than once when another writer races it; taken is
        // reassigned on every run, so the value returned is the one from the run that was actually
        // committed.
        _uiState.update { current ->
            val d = current.pendingScan
            taken = d
            if (d == null) current else current.copy(
                pendingScan = null,
                isSubmittingCheckPointId = d.checkPoint.patrolCheckPointId,
                errorMessage = null,
            )
        }
        // The stored draft is cleared only when a draft was taken; the scan is in memory until
        // flushPendingScan inserts it.
        if (taken != null) activeStore.updateDraft(null) // committed — buffer no longer needed
        return taken
    }

    /**
     * Insert [draft] and its photos into the offline queue and kick the
     * sync manager. For non-snap patrols the first and last checkpoints
     * in `orderedCheckPoints` also stamp the patrol start/end time.
     */
    private suspend fun flushPendingScan(draft: PendingScanDraft) {
        try {
            val current = _uiState.value
            val isSnap = current.patrol.isSnapPatrol
            // Example: with ordered [A, B, C], scanning A stamps patrolStartTime and scanning C
            // stamps patrolEndTime. A one-checkpoint patrol stamps both on the same row.
            val isFirst = !isSnap && current.orderedCheckPoints.firstOrNull()
                ?.patrolCheckPointId == draft.checkPoint.patrolCheckPointId
            val isTerminal = !isSnap && current.orderedCheckPoints.lastOrNull()
                ?.patrolCheckPointId == draft.checkPoint.patrolCheckPointId
            // JSON-blob the task answers so the row is self-contained.
            val tasksPayloadJson = if (draft.taskAnswers.isNotEmpty()) {
                NetworkModule.gson.toJson(draft.taskAnswers)
            } else null
            // Scan row first, then its photo rows keyed on the new scan id.
            val scanId = dao.insertScan(
                PendingPatrolScanEntity(
                    patrolId = current.patrol.patrolId,
                    patrolName = current.patrol.patrolName,
                    patrolCheckPointId = draft.checkPoint.patrolCheckPointId,
                    userId = session.officerId,
                    tagId = draft.checkPoint.tagId,
                    tagName = draft.checkPoint.tagName,
                    notes = draft.notes.takeIf { it.isNotBlank() },
                    scanTime = draft.scanTime,
                    startedOn = if (isFirst) draft.scanTime else null,
                    completedOn = if (isTerminal) draft.scanTime else null,
                    lat = draft.lat,
                    lng = draft.lng,
                    deviceId = InstallId.value,
                    appVersion = appVersionName(),
                    tasksJson = tasksPayloadJson,
                    patrolDutyOccurrenceId = patrolDutyOccurrenceId,
                    officerSession = session.officerSession,
                    runId = runId,
                ),
            )
            val photoRows = draft.photos.map { file ->
                PendingPatrolPhotoEntity(
                    scanLocalId = scanId,
                    filePath = file.absolutePath,
                    fileName = file.name,
                    isTaskPhoto = false,
                )
            }
            // Task attachments are queued with `isTaskPhoto = true`.
            val taskPhotoRows = draft.taskPhotos.map { file ->
                PendingPatrolPhotoEntity(
                    scanLocalId = scanId,
                    filePath = file.absolutePath,
                    fileName = file.name,
                    isTaskPhoto = true,
                )
            }
            val allPhotoRows = photoRows + taskPhotoRows
            // No photo insert is made when there are no photos.
            if (allPhotoRows.isNotEmpty()) {
                dao.insertPhotos(allPhotoRows)
            }
            PatrolSyncManager.kick()
            // isSubmittingCheckPointId is cleared on both success and failure, so the checkpoint never
            // stays marked pending.
            _uiState.update { it.copy(isSubmittingCheckPointId = null) }
        } catch (e: Exception) {
            _uiState.update {
                it.copy(
                    isSubmittingCheckPointId = null,
                    errorMessage = e.message ?: "Failed to save checkpoint.",
                )
            }
        }
    }

    /**
     * When the ViewModel is destroyed with a draft still pending, commit
     * it on a scope that outlives the ViewModel so the scan is not lost.
     */
    override fun onCleared() {
        // Claim synchronously, before viewModelScope is cancelled.
        val orphan = takePendingScan() // no-op if commitPendingScan already claimed the draft
        super.onCleared()
        if (orphan != null) {
            // A standalone scope is used because viewModelScope is cancelled once the ViewModel is
            // cleared. SupervisorJob with Dispatchers.IO keeps the insert off the main thread, and
            // this scope is never cancelled.
            CoroutineScope(
                SupervisorJob() + Dispatchers.IO,
            ).launch {
                flushPendingScan(orphan)
            }
        }
    }

    // ── Patrol close flow ────────────────────────────────────────
    //
    // Flush the pending scan, drain the sync queue, then POST the
    // close. On IOException the close is queued locally instead; on
    // PatrolException the error is shown and onDone(false) is called.
    //
    // `earlyEndNote` is the free-text from the early-close modal;
    // when non-blank after trimming it is sent as the close note
    // prefixed with the scanned / total checkpoint counts.
    fun closePatrol(earlyEndNote: String? = null, onDone: (success: Boolean) -> Unit) {
        // A repeat call while closing or after close returns without calling onDone.
        if (_uiState.value.isClosing || _uiState.value.isClosed) return
        viewModelScope.launch {
            _uiState.update { it.copy(isClosing = true, errorMessage = null) }
            // Example: "  gate locked  " with 3 of 8 scanned gives "Ended early at 3 of 8
            // checkpoints: gate locked". A blank note sends no note. Counts are read before the
            // pending scan is flushed.
            val closeNote = earlyEndNote?.trim()?.takeIf { it.isNotEmpty() }?.let {
                "Ended early at ${_uiState.value.scannedCount} of " +
                    "${_uiState.value.totalCount} checkpoints: $it"
            }
            // Commit the in-flight scan to Room before closing.
            flushPendingScan()

            PatrolSyncManager.drainNow()

            val patrolId = _uiState.value.patrol.patrolId
            // The queued close row reuses this request's time and deviceID, so online and offline
            // closes record the same values.
            val closeRequest = PatrolCloseV2Request(
                OfficerSession = session.officerSession,
                PatrolId = patrolId,
                Time = scanTimeFormat.format(Date()),
                DeviceID = InstallId.value,
                PatrolDutyOccurrenceId = patrolDutyOccurrenceId,
                Notes = closeNote,
                RunId = runId,
            )
            try {
                repository.closePatrol(closeRequest)
                finishClosingLocally(patrolId, onDone)
            } catch (e: IOException) {
                // Offline: queue the close for the sync worker.
                dao.insertClose(
                    PendingPatrolCloseEntity(
                        patrolId = patrolId,
                        userId = session.officerId,
                        time = closeRequest.Time,
                        deviceId = closeRequest.DeviceID,
                        pin = "",
                        patrolDutyOccurrenceId = patrolDutyOccurrenceId,
                        closeNotes = closeNote,
                        officerSession = session.officerSession,
                        runId = runId,
                    ),
                )
                PatrolSyncManager.kick()
                // A queued close counts as success: the run ends locally and onDone gets true.
                finishClosingLocally(patrolId, onDone)
            } catch (e: PatrolException) {
                // Server rejected the close — surface inline.
                _uiState.update {
                    it.copy(
                        isClosing = false,
                        errorMessage = e.message ?: "Failed to close patrol.",
                    )
                }
                onDone(false)
            }
        }
    }

    private suspend fun finishClosingLocally(patrolId: Int, onDone: (success: Boolean) -> Unit) {
        dao.excludeFromProgress(patrolId)
        // Patrol is closed — the active-patrol buffer is done.
        activeStore.clear()
        _uiState.update { it.copy(isClosing = false, isClosed = true) }
        onDone(true)
    }

    /** Installed app version name, or "1.0" when it can't be read. */
    private fun appVersionName(): String {
        // A missing package or a null versionName both give "1.0".
        return runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }.getOrNull() ?: "1.0"
    }

    class Factory(
        private val patrol: PatrolModel,
        private val session: PatrolSession,
        private val sessionManager: SessionManager,
        private val dao: PatrolDao,
        private val appContext: Context,
        // Backend record id of the duty occurrence
        // this patrol-run belongs to (null for ambient patrols).
        private val patrolDutyOccurrenceId: Long? = null,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored; this factory always builds a PatrolCheckpointViewModel.
            @Suppress("UNCHECKED_CAST")
            return PatrolCheckpointViewModel(
                patrol,
                session,
                sessionManager,
                dao,
                appContext,
                patrolDutyOccurrenceId = patrolDutyOccurrenceId,
            ) as T
        }
    }

    /** Durable snapshot of an in-flight scan draft (no live File handles). */
    private data class PersistedDraft(
        val checkPointId: Int,
        val scanTime: String,
        val lat: Double,
        val lng: Double,
        val notes: String,
        val photoPaths: List<String>,
        val taskAnswersJson: String?,
        val taskPhotoPaths: List<String>,
    )
}

/*
 * Backs a form that records one asset being checked in or out, holding every field in a single
 * StateFlow of AssetCheckInOutUiState that the setters change one field at a time. On creation it
 * loads the officer list. submit validates a snapshot of the state and then, in viewModelScope,
 * sends one check-in/out request. It then uploads each photo against the returned id before
 * setting isSuccess and calling onDone. Factory exists because the constructor needs the asset and
 * SessionManager.
 */
package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.asset.AssetException
import uk.co.dorvevan.cis.cis.next.data.asset.AssetRepository
import uk.co.dorvevan.cis.cis.next.data.model.AssetCheckInOutRequest
import uk.co.dorvevan.cis.cis.next.data.model.AssetMobileDto
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

/**
 * Formats to whole seconds with no zone offset, using the device's default time zone, and is used
 * for both Time and DueDate.
 */
private val ISO_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

class AssetCheckInOutViewModel(
    private val asset: AssetMobileDto,
    private val sessionManager: SessionManager,
) : ViewModel() {

    private val repository = AssetRepository()

    // Only a status of exactly "I" defaults to "O"; any other value, including "O" or null,
    // defaults to "I".
    private val _uiState = MutableStateFlow(
        AssetCheckInOutUiState(
            // Default to the opposite of the asset's current status.
            newStatus = if (asset.status == "I") "O" else "I",
        ),
    )
    val uiState: StateFlow<AssetCheckInOutUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // The flag is raised before the call, and both the success and failure branches lower
            // it again.
            _uiState.update { it.copy(isLoadingOfficers = true) }
            try {
                val officers = repository.listOfficers()
                _uiState.update { it.copy(isLoadingOfficers = false, officers = officers) }
            } catch (_: Exception) {
                // The form stays usable; an external name can be entered instead of an officer.
                _uiState.update { it.copy(isLoadingOfficers = false) }
            }
        }
    }

    // Setters for fields that submit checks also clear errorMessage, so an error goes away once
    // the user edits. Email, company, notes and photos leave it in place.
    fun updateTime(date: Date) = _uiState.update { it.copy(time = date, errorMessage = null) }
    fun updateDueDate(date: Date?) = _uiState.update { it.copy(dueDate = date, errorMessage = null) }
    fun selectOfficer(officer: MasterDataItem?) =
        _uiState.update { it.copy(selectedOfficer = officer, errorMessage = null) }

    fun updateExternalName(value: String) =
        _uiState.update { it.copy(externalName = value, errorMessage = null) }

    fun updateEmail(value: String) = _uiState.update { it.copy(email = value) }
    fun updateMobile(value: String) =
        _uiState.update { it.copy(mobile = value, errorMessage = null) }

    fun updateCompany(value: String) =
        _uiState.update { it.copy(company = value) }

    fun updateNotes(value: String) = _uiState.update { it.copy(notes = value) }
    // A file that is already in the list is appended again, and removePhoto drops only its first
    // occurrence.
    fun addPhoto(file: File) = _uiState.update { it.copy(photos = it.photos + file) }
    fun removePhoto(file: File) = _uiState.update { it.copy(photos = it.photos - file) }

    fun submit(onDone: () -> Unit) {
        // The request is built from this one snapshot, so edits made while the save is running are
        // not sent.
        val current = _uiState.value
        if (current.selectedOfficer == null && current.externalName.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Select an officer, or enter a name for who this asset is going to/from.") }
            return
        }
        if (current.mobile.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Mobile number is required.") }
            return
        }
        // Accepts an optional leading 0, then 7, then exactly nine digits: "07123456789" and
        // "7123456789" pass. The untrimmed value is tested, so spaces, dashes or "+44" fail.
        if (!Regex("^0?7\\d{9}$").matches(current.mobile)) {
            _uiState.update { it.copy(errorMessage = "Enter a valid UK mobile number (e.g. 07123456789).") }
            return
        }
        // Midnight at the start of today in local time, so a due date earlier today still passes
        // and only earlier days are rejected.
        val todayStart = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
        if (current.dueDate != null && current.dueDate.before(todayStart)) {
            _uiState.update { it.copy(errorMessage = "Due date can't be in the past.") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
            try {
                // Falls back to 0 when no user is signed in.
                val createdBy = sessionManager.currentUser.value?.id ?: 0
                // Optional text fields are trimmed and sent as null when blank. Mobile is always
                // sent, trimmed.
                val request = AssetCheckInOutRequest(
                    AssetId = asset.id,
                    Status = current.newStatus,
                    Time = ISO_FORMAT.format(current.time),
                    DueDate = current.dueDate?.let { ISO_FORMAT.format(it) },
                    OfficerId = current.selectedOfficer?.id,
                    Name = current.externalName.trim().ifBlank { null },
                    Email = current.email.trim().ifBlank { null },
                    Company = current.company.trim().ifBlank { null },
                    Notes = current.notes.trim().ifBlank { null },
                    Mobile = current.mobile.trim(),
                    CreatedBy = createdBy,
                )
                val checkInOutId = repository.checkInOut(request)

                // The check-in/out record is already saved; photo failures only produce a message.
                var photoFailures = false
                // Photos upload one after another, and a failure does not stop the rest; it only
                // sets the flag.
                current.photos.forEach { photo ->
                    try {
                        repository.uploadCheckInOutPhoto(checkInOutId, photo)
                    } catch (_: Exception) {
                        photoFailures = true
                    }
                }

                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        errorMessage = if (photoFailures) "Saved, but one or more photos failed to upload." else null,
                        isSuccess = true,
                    )
                }
                // Runs only after the state shows success, so the caller sees the final state.
                onDone()
            } catch (e: AssetException) {
                _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message ?: "Failed to save.") }
            } catch (_: Exception) {
                _uiState.update { it.copy(isSubmitting = false, errorMessage = "No connection \u2014 try again once you're back online.") }
            }
        }
    }

    class Factory(
        private val asset: AssetMobileDto,
        private val sessionManager: SessionManager,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, and this view model is always returned, cast to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return AssetCheckInOutViewModel(asset, sessionManager) as T
        }
    }
}

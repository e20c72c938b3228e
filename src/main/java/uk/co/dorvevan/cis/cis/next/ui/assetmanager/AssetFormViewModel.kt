/*
 * Drives an asset add-or-edit form, holding every field, the lookup lists and the selections in
 * one immutable AssetFormUiState published through a StateFlow. On creation it seeds the text
 * fields from the AssetFormSeed and loads asset types, suppliers and sites, then preselects the
 * entries whose ids match the seed. The screen pushes edits through the update and select methods,
 * then calls save, which validates the current state and sends an UpsertAssetRequest to the
 * repository. Progress, errors and completion come back only as flags in the state.
 */
package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import uk.co.dorvevan.cis.cis.next.data.asset.AssetException
import uk.co.dorvevan.cis.cis.next.data.asset.AssetRepository
import uk.co.dorvevan.cis.cis.next.data.model.AssetFormSeed
import uk.co.dorvevan.cis.cis.next.data.model.AssetSupplierDto
import uk.co.dorvevan.cis.cis.next.data.model.AssetTypeDto
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.model.UpsertAssetRequest
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

/**
 * Backs the full asset form screen, used for both Add and Edit. The [seed] supplies the
 * initial name, serial number, NFC tag, QR data, make, model and description, and the
 * type, supplier and site to preselect once the lookups have loaded.
 */
class AssetFormViewModel(
    private val seed: AssetFormSeed,
    private val sessionManager: SessionManager,
) : ViewModel() {

    private val repository = AssetRepository()

    /**
     * Nullable seed values become empty strings, so text fields are never null; a seed id of 0
     * marks a new asset, and any other id marks an edit.
     */
    private val _uiState = MutableStateFlow(
        AssetFormUiState(
            name = seed.name,
            serialNumber = seed.serialNumber ?: "",
            nfcTag = seed.nfcTag ?: "",
            qrCode = seed.qrCode ?: "",
            make = seed.make ?: "",
            model = seed.model ?: "",
            description = seed.description ?: "",
            isEditing = seed.id != 0,
        )
    )
    val uiState: StateFlow<AssetFormUiState> = _uiState.asStateFlow()

    init {
        loadLookups()
    }

    private fun loadLookups() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingLookups = true, errorMessage = null) }
            try {
                // The three lookups run one after another, and the state changes only after all
                // succeed, so a failure in any of them leaves every list unset and shows a single
                // error.
                val types = repository.listAssetTypes()
                val suppliers = repository.listAssetSuppliers()
                val sites = repository.listAccessibleSites()
                _uiState.update {
                    it.copy(
                        isLoadingLookups = false,
                        types = types,
                        suppliers = suppliers,
                        sites = sites,
                        selectedType = types.find { t -> t.id == seed.assetTypeId },
                        selectedSupplier = suppliers.find { s -> s.id == seed.assetSupplierId },
                        selectedSite = sites.find { st -> st.id == seed.siteId },
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoadingLookups = false, errorMessage = e.message ?: "Failed to load form data.") }
            }
        }
    }

    /**
     * Edits to the name, serial number, NFC tag, QR code and the three selections clear any shown
     * error, but make, model and description edits leave it in place.
     */
    fun updateName(value: String) = _uiState.update { it.copy(name = value, errorMessage = null) }
    fun updateSerialNumber(value: String) = _uiState.update { it.copy(serialNumber = value, errorMessage = null) }
    fun updateNfcTag(value: String) = _uiState.update { it.copy(nfcTag = value, errorMessage = null) }
    fun updateQrCode(value: String) = _uiState.update { it.copy(qrCode = value, errorMessage = null) }
    fun updateMake(value: String) = _uiState.update { it.copy(make = value) }
    fun updateModel(value: String) = _uiState.update { it.copy(model = value) }
    fun updateDescription(value: String) = _uiState.update { it.copy(description = value) }
    fun selectType(type: AssetTypeDto) = _uiState.update { it.copy(selectedType = type, errorMessage = null) }
    fun selectSupplier(supplier: AssetSupplierDto) = _uiState.update { it.copy(selectedSupplier = supplier, errorMessage = null) }
    fun selectSite(site: MasterDataItem) = _uiState.update { it.copy(selectedSite = site, errorMessage = null) }

    fun save() {
        val state = _uiState.value
        // The checks run in a fixed order, and only the first failure's message is shown. The
        // method returns without launching, so nothing is sent to the repository.
        if (state.name.isBlank()) return _uiState.update { it.copy(errorMessage = "Enter a name for the asset.") }
        if (state.selectedType == null) return _uiState.update { it.copy(errorMessage = "Select an asset type.") }
        if (state.selectedSupplier == null) return _uiState.update { it.copy(errorMessage = "Select a supplier.") }
        if (state.selectedSite == null) return _uiState.update { it.copy(errorMessage = "Select a site.") }
        if (state.serialNumber.isBlank()) return _uiState.update { it.copy(errorMessage = "Enter a serial number.") }
        // A serial number alone is not enough; at least one of the NFC tag or QR code must be
        // non-blank.
        if (state.nfcTag.isBlank() && state.qrCode.isBlank()) {
            return _uiState.update { it.copy(errorMessage = "Enter an NFC tag or a QR code.") }
        }

        // This uses the state captured before launch, so edits made after tapping save are not
        // part of this request.
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, errorMessage = null) }
            try {
                // With no signed-in user, CreatedBy is sent as 0.
                val userId = sessionManager.currentUser.value?.id ?: 0
                // Trimmed blank values become null, so empty optional fields are sent as absent
                // rather than as empty strings.
                val nfc = state.nfcTag.trim().takeIf { it.isNotBlank() }
                val qr = state.qrCode.trim().takeIf { it.isNotBlank() }
                // The validation on the same captured state guarantees the three selections are
                // non-null here. NFC takes precedence: with NFC "A1" and QR "Q9" the identifier
                // type is "NFC", and with only QR "Q9" it is "BARCODE".
                val request = UpsertAssetRequest(
                    Id = seed.id,
                    Name = state.name.trim(),
                    AssetTypeId = state.selectedType!!.id,
                    AssetSupplierId = state.selectedSupplier!!.id,
                    SiteId = state.selectedSite!!.id,
                    QRCode = qr,
                    NFCTag = nfc,
                    IdentifierType = if (nfc != null) "NFC" else if (qr != null) "BARCODE" else null,
                    NfcId = nfc,
                    BarcodeId = qr,
                    SerialNumber = state.serialNumber.trim(),
                    Make = state.make.trim().takeIf { it.isNotBlank() },
                    Model = state.model.trim().takeIf { it.isNotBlank() },
                    Description = state.description.trim().takeIf { it.isNotBlank() },
                    BlockedCheckOut = seed.blockedCheckOut,
                    Status = seed.status,
                    CreatedBy = userId,
                )
                repository.saveAsset(request)
                // The saved flag is the only completion signal, and the screen reads it to react
                // to a finished save.
                _uiState.update { it.copy(isSaving = false, saved = true) }
            } catch (e: AssetException) {
                // The repository's own error message is shown when it has one, while any other
                // exception is reported as a lost connection.
                _uiState.update { it.copy(isSaving = false, errorMessage = e.message ?: "Failed to save asset.") }
            } catch (e: Exception) {
                _uiState.update { it.copy(isSaving = false, errorMessage = "No connection — couldn't save this asset. Try again once you're back online.") }
            }
        }
    }

    /**
     * Carries the seed and session into the ViewModel. It builds an AssetFormViewModel whatever
     * modelClass is requested, which relies on the unchecked cast.
     */
    class Factory(
        private val seed: AssetFormSeed,
        private val sessionManager: SessionManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AssetFormViewModel(seed, sessionManager) as T
    }
}

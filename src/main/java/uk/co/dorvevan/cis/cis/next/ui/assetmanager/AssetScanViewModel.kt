package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.dorvevan.cis.cis.next.data.asset.AssetRepository
import uk.co.dorvevan.cis.cis.next.data.model.AssetMobileDto
import uk.co.dorvevan.cis.cis.next.nfc.NfcTagBus

/**
 * State + logic for the asset scanner. Exposes one [AssetScanUiState] StateFlow the screen
 * collects; the screen never touches the repository or the NFC bus directly.
 *
 * Two identifier sources feed [lookup]:
 * - **NFC** — tag ids published on [NfcTagBus].
 * - **QR** — [onQrScanned], called by the screen when it decodes a QR code.
 *
 * Either source enters [lookup], which calls the repository and branches on the result:
 * registered → [AssetScanUiState.foundAsset]; unregistered → [AssetScanUiState.notFoundNfcTag] /
 * [AssetScanUiState.notFoundQrCode] set to the identifiers that were looked up.
 */
class AssetScanViewModel : ViewModel() {

    private val repository = AssetRepository()

    private val _uiState = MutableStateFlow(AssetScanUiState())
    val uiState: StateFlow<AssetScanUiState> = _uiState.asStateFlow()

    init {
        // Every NFC tag id published on the bus is looked up as an NFC identifier.
        viewModelScope.launch {
            // Collection lasts as long as viewModelScope and ends when the ViewModel is cleared.
            NfcTagBus.scans.collect { nfcId -> lookup(nfc = nfcId) }
        }
        // Fetch the asset-type + supplier pick-lists once, in the background. Failure leaves them
        // unchanged; it never blocks the scanner.
        viewModelScope.launch {
            try {
                val types = repository.listAssetTypes()
                val suppliers = repository.listAssetSuppliers()
                // Both lists are applied in one update, so the state never gets one new list
                // without the other; if the types call throws, suppliers are not fetched.
                _uiState.update { it.copy(types = types, suppliers = suppliers) }
            } catch (e: Exception) {
                // Pick-lists unavailable — the state keeps its previous lists.
            }
        }
    }

    /** Called by the camera screen when it decodes a QR code. */
    fun onQrScanned(code: String) {
        if (code.isBlank()) return
        lookup(qr = code)
    }

    /**
     * Look up an asset from the manual "type it in" entry on the scan screen — identical semantics
     * to a live NFC/QR read. At least one of [nfc]/[qr] must be non-blank after trimming;
     * otherwise an error message is shown instead.
     */
    fun lookupManualEntry(nfc: String, qr: String) {
        // Trim first so whitespace-only input counts as empty; the trimmed value is what gets
        // looked up.
        val nfcId = nfc.trim().takeIf { it.isNotBlank() }
        val qrId = qr.trim().takeIf { it.isNotBlank() }
        if (nfcId == null && qrId == null) {
            _uiState.update { it.copy(errorMessage = "Enter an NFC tag or QR code to look up.") }
            return
        }
        lookup(nfc = nfcId, qr = qrId)
    }

    private fun lookup(nfc: String? = null, qr: String? = null) {
        viewModelScope.launch {
            // Clear the previous outcome before the request, so a stale asset, unregistered id or
            // error is never shown next to the new result.
            _uiState.update {
                it.copy(
                    isLoading = true,
                    errorMessage = null,
                    foundAsset = null,
                    notFoundNfcTag = null,
                    notFoundQrCode = null,
                )
            }
            try {
                val asset: AssetMobileDto? = repository.findAsset(nfc, qr)
                if (asset != null) {
                    _uiState.update { it.copy(isLoading = false, foundAsset = asset) }
                } else {
                    _uiState.update {
                        // Both ids are stored exactly as passed, so a QR-only lookup leaves
                        // notFoundNfcTag null and vice versa.
                        it.copy(isLoading = false, notFoundNfcTag = nfc, notFoundQrCode = qr)
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    // An exception may carry no message, so a fixed fallback keeps the error text
                    // non-null.
                    it.copy(isLoading = false, errorMessage = e.message ?: "Lookup failed.")
                }
            }
        }
    }

    /** Dismiss the current result/error and re-arm the scanner for the next read. */
    fun dismissResult() {
        // Pick-lists and the loading flag are left untouched here.
        _uiState.update {
            it.copy(
                foundAsset = null,
                notFoundNfcTag = null,
                notFoundQrCode = null,
                errorMessage = null,
            )
        }
    }

    class Factory : ViewModelProvider.Factory {
        /**
         * Always builds AssetScanViewModel, whatever modelClass is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AssetScanViewModel() as T
    }
}

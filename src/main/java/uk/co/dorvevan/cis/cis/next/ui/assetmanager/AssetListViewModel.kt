/*
 * Keeps the asset list screen state in a single StateFlow. Assets are fetched from the repository
 * when the model is created and again on each loadAssets call. The search query is stored as typed
 * and is not applied to the list here. The nested Factory builds the model for ViewModelProvider.
 */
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

class AssetListViewModel : ViewModel() {
    private val repository = AssetRepository()

    private val _uiState = MutableStateFlow(AssetListUiState())
    val uiState: StateFlow<AssetListUiState> = _uiState.asStateFlow()

    init { loadAssets() }

    fun loadAssets() {
        viewModelScope.launch {
            // Sets the loading flag and clears any earlier error before the call, so a retry
            // starts clean.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                val assets = repository.listAssets()
                _uiState.update { it.copy(isLoading = false, assets = assets) }
            } catch (e: Exception) {
                // Uses fixed text when the exception has no message; the previously loaded assets
                // are kept.
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message ?: "Failed to load assets.") }
            }
        }
    }

    fun updateQuery(query: String) = _uiState.update { it.copy(query = query) }

    class Factory : ViewModelProvider.Factory {
        /**
         * The cast is unchecked, so an AssetListViewModel is returned whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AssetListViewModel() as T
    }
}

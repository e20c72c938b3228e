/*
 * Holds the immutable state of an asset create/edit form: loading and saving flags, an optional
 * error, the field values, and the lookup lists the type, supplier and site are picked from. Since
 * every property is a val, updates produce copies.
 */
package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import uk.co.dorvevan.cis.cis.next.data.model.AssetSupplierDto
import uk.co.dorvevan.cis.cis.next.data.model.AssetTypeDto
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem

/**
 * Defaults describe a fresh form with lookups still loading and no selection made, and the
 * selection fields are nullable so the form can exist before the lists arrive.
 */
data class AssetFormUiState(
    val isLoadingLookups: Boolean = true,
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
    val isEditing: Boolean = false,

    // Form fields
    val name: String = "",
    val selectedType: AssetTypeDto? = null,
    val selectedSupplier: AssetSupplierDto? = null,
    val selectedSite: MasterDataItem? = null,
    val serialNumber: String = "",
    val nfcTag: String = "",
    val qrCode: String = "",
    val make: String = "",
    val model: String = "",
    val description: String = "",

    // Lookup data
    val types: List<AssetTypeDto> = emptyList(),
    val sites: List<MasterDataItem> = emptyList(),
    val suppliers: List<AssetSupplierDto> = emptyList(),

    val saved: Boolean = false
)

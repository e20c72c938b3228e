package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import java.io.File
import java.util.Date
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem

/**
 * A check-in or check-out of one asset: its new status, who it goes to or comes from (an officer,
 * or an outside person's name and details), when, when it is due back, notes and photos.
 */
data class AssetCheckInOutUiState(
    val newStatus: String,
    val isLoadingOfficers: Boolean = false,
    val officers: List<MasterDataItem> = emptyList(),
    val time: Date = Date(),
    val dueDate: Date? = null,
    val selectedOfficer: MasterDataItem? = null,
    val externalName: String = "",
    val email: String = "",
    val mobile: String = "",
    val company: String = "",
    val notes: String = "",
    val photos: List<File> = emptyList(),
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val isSuccess: Boolean = false,
)

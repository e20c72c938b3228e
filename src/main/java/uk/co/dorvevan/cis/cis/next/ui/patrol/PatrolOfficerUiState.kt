/*
 * Holds the patrol officer screen's state as one immutable value: loading flag, site and officer
 * lists with current selections, typed PIN, error text and PIN-matched officers.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrol

import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem

data class PatrolOfficerUiState(
    val isLoading: Boolean = true,
    val sites: List<MasterDataItem> = emptyList(),
    val officers: List<MasterDataItem> = emptyList(),
    val selectedSite: MasterDataItem? = null,
    val selectedOfficer: MasterDataItem? = null,
    val pin: String = "",
    val errorMessage: String? = null,
    // Officers matching the PIN the user typed.
    val officerPinMatches: List<MasterDataItem> = emptyList(),
)

package uk.co.dorvevan.cis.cis.next.ui.patrol

import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession

/**
 * isLoading starts true because the view model begins loading patrols as soon as it is created.
 */
data class PatrolListUiState(
    val isLoading: Boolean = true,
    val session: PatrolSession = PatrolSession(),
    val patrols: List<PatrolModel> = emptyList(),
    val errorMessage: String? = null,
    // True when the current list came from the local cache after a network failure.
    val isShowingCachedList: Boolean = false,
    val isFetchingSnapPatrol: Boolean = false,
    val snapErrorMessage: String? = null,
)

/*
 * Screen state for upcoming duties, which starts as loading with no duties and no failure.
 */
package uk.co.dorvevan.cis.cis.next.ui.patrolduty

import uk.co.dorvevan.cis.cis.next.data.model.UpcomingPatrolDutyDto

data class UpcomingDutiesUiState(
    val isLoading: Boolean = true,
    val duties: List<UpcomingPatrolDutyDto> = emptyList(),
    val loadFailed: Boolean = false,
)

/*
 * Holds the notifications screen state; the defaults mean a fresh state reads as loading, with no
 * items and no error.
 */
package uk.co.dorvevan.cis.cis.next.ui.notifications

import uk.co.dorvevan.cis.cis.next.data.model.PatrolDutyNotificationHistoryDto

data class NotificationsUiState(
    val isLoading: Boolean = true,
    val notifications: List<PatrolDutyNotificationHistoryDto> = emptyList(),
    val errorMessage: String? = null
)

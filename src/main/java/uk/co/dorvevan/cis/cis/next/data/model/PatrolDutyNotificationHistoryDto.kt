/*
 * Holds one sent patrol duty notification; each field defaults to zero or an empty string.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class PatrolDutyNotificationHistoryDto (
    val occurrenceId: Long = 0,
    val patrolName: String = "",
    val siteName: String = "",
    val dueAtUtc: String = "",
    val sentAtUtc: String = ""
)

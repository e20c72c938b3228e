/*
 * Holds one upcoming patrol occurrence with its site and due time; every field has a default.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class UpcomingPatrolDutyDto(
    val occurrenceId: Long = 0L,
    val patrolId: Int = 0,
    val patrolName: String = "",
    val siteId: Int = 0,
    val siteName: String = "",
    val dueAtUtc: String = "",
    val status: String = ""
)

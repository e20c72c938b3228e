/*
 * Holds one patrol duty occurrence; defaults allow construction with no arguments.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class PatrolDutyOccurrenceDto(
    val id: Long = 0,
    val patrolId: Int = 0,
    val patrolName: String? = null,
    val siteId: Int = 0,
    val siteName: String? = null,
    val status: String = ""
)

package uk.co.dorvevan.cis.cis.next.navigation

/**
 * A patrol duty occurrence waiting to be checked in against: the occurrence and its patrol. Saved
 * through Gson across configuration changes, so it stays a plain data class.
 */
data class PendingDutyOccurrence(val occurrenceId: Long, val patrolId: Int)

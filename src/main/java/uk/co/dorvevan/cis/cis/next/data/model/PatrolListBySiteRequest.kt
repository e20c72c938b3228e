/*
 * Pairs a userID with the list of site IDs to query.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class PatrolListBySiteRequest(
    val userID: Int,
    val siteIds: List<Int>
)

/*
 * Like PatrolListBySiteRequest without userID; carries only the site ID list.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class PatrolListBySiteV2Request(
    val siteIds: List<Int>
)

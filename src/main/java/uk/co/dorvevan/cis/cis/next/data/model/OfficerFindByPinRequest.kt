/*
 * A request holding a single required, non-null Pin string.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class OfficerFindByPinRequest(
    val Pin: String
)

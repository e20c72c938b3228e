/*
 * Holds only the Id of an incident to submit, with no default.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class IncidentV2SubmitRequest(
    val Id: Long
)

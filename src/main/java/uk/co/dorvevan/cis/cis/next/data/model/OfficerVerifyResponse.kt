/*
 * A response holding an officer session, id and name; expiresAt may be null.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class OfficerVerifyResponse(
    val officerSession: String = "",
    val officerId: Int = 0,
    val officerName: String = "",
    val expiresAt: String? = null
)

/*
 * Pairs a username and password, both required, non-null strings.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class LoginRequest(
    val Username: String,
    val Password: String
)

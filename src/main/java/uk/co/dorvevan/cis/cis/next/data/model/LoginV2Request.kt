/*
 * Carries username, password and app version, all required non-null strings.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class LoginV2Request(
    val Username: String,
    val Password: String,
    val AppVersion: String
)

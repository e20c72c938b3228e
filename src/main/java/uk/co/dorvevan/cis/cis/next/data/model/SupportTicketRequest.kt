/*
 * Holds a support ticket's email, subject and description; without annotations, Gson's default
 * naming uses the capitalized property names as JSON keys.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class SupportTicketRequest(
    val Email: String,
    val Subject: String,
    val Description: String
)

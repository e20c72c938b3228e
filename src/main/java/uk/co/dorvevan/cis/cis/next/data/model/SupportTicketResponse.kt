/*
 * Holds the reply to a support ticket request: a result text, an optional ticket id and an
 * optional error message.
 */
package uk.co.dorvevan.cis.cis.next.data.model

data class SupportTicketResponse(
    val result: String = "",
    val ticketId: String? = null,
    val error: String? = null
) {
    /**
     * Only "ERROR", in any letter case, counts as failure, so the empty default and "OK" both
     * count as success, while "error" does not.
     */
    val isSuccess: Boolean get() = !result.equals("ERROR", ignoreCase = true)
}

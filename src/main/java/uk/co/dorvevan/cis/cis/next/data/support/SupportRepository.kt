package uk.co.dorvevan.cis.cis.next.data.support

import uk.co.dorvevan.cis.cis.next.data.model.SupportTicketRequest
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule

/**
 * Repository for submitting support requests.
 */
class SupportRepository {

    private val api = NetworkModule.apiService

    /**
     * Submits a support request.
     * Returns the ticket ID on success, or an empty string if none was given.
     */
    suspend fun createTicket(
        email: String,
        subject: String,
        description: String
    ): String {
        val response = api.createSupportTicket(
            SupportTicketRequest(Email = email, Subject = subject, Description = description)
        )
        if (!response.isSuccess) {
            // Uses a fixed message when the failed response carries no error text.
            throw SupportException(response.error ?: "Failed to submit your request.")
        }
        // A successful response without a ticket ID returns an empty string rather than throwing.
        return response.ticketId ?: ""
    }
}

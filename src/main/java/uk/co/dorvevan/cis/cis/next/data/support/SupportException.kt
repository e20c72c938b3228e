/*
 * Exception that createTicket throws when the server reports a failed submission.
 */
package uk.co.dorvevan.cis.cis.next.data.support

/**
 * The message is the server's error text, or a fixed fallback when none is given.
 */
class SupportException(message: String) : Exception(message)

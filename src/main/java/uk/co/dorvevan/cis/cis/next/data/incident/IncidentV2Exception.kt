/*
 * Error thrown by the incident repository, carrying a server message or a fallback text.
 */
package uk.co.dorvevan.cis.cis.next.data.incident

class IncidentV2Exception(message: String) : Exception(message)

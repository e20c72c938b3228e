/*
 * Holds the signed-in officer's session and site. isComplete reports whether the ids and session
 * token are set, and parseExpiry turns a text timestamp into epoch millis suited to
 * officerSessionExpiresAt.
 */
package uk.co.dorvevan.cis.cis.next.data.model

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class PatrolSession(
    val officerId: Int = 0,
    val officerName: String = "",
    val officerCode: String = "",
    val siteId: Int = 0,
    val siteName: String = "",
    val officerSession: String = "",
    val officerSessionExpiresAt: Long = 0L
) {
    /**
     * Defaults of zero and blank count as unset, so an instance built with no arguments is
     * incomplete.
     */
    val isComplete: Boolean
        get() = officerId != 0 && siteId != 0 && officerSession.isNotBlank()

    companion object {
        // Parse an expiry timestamp (Europe/London local time) into epoch millis, fall back to now +12h.
        fun parseExpiry(text: String?): Long {
            // 12 hours is 43,200,000 ms.
            val fallback = System.currentTimeMillis() + (12 * 60 * 60 * 1000L)
            if (text.isNullOrBlank()) return fallback
            return try {
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("Europe/London")
                }
                // Only the first 19 characters, the length of the pattern, are parsed, so trailing
                // fractions or offsets are ignored.
                format.parse(text.take(19))?.time ?: fallback
            } catch (e: Throwable) {
                fallback
            }
        }
    }
}

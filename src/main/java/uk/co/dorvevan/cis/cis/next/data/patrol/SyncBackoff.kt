package uk.co.dorvevan.cis.cis.next.data.patrol

import kotlin.math.pow

/**
 * Retry/backoff policy for queued patrol uploads:
 *  - exponential backoff, base [BASE_MS] doubling per attempt, hard-capped at [MAX_DELAY_MS];
 *  - dead-lettering once a row reaches [MAX_ATTEMPTS] failures.
 */
object SyncBackoff {
    /**
     * With these values the delay reaches the one-hour cap from the 8th failure onward (30 s × 2^7
     * = 64 min).
     */
    private const val BASE_MS = 30_000L                 // 30 s after the first failure
    private const val MAX_DELAY_MS = 60L * 60_000L      // cap at 1 hour
    const val MAX_ATTEMPTS = 20                         // dead-letter after this many failures

    /** Backoff before the (attemptCount+1)-th attempt: base * 2^(attemptCount-1), capped. 0 for the first
     *  pass (attemptCount<=0: no history, no waiting). */
    fun delayMs(attemptCount: Int): Long {
        if (attemptCount <= 0) return 0L
        // Worked example: 1 gives 30 s, 2 gives 60 s, 7 gives 32 min. Capping the exponent at 30
        // keeps 30 000 × 2^30 well inside Long before minOf applies the hour cap.
        val exp = BASE_MS * 2.0.pow((attemptCount - 1).coerceAtMost(30)) // cap exponent to avoid overflow
        return minOf(exp.toLong(), MAX_DELAY_MS)
    }

    fun nextAttemptAt(attemptCount: Int, nowMs: Long): Long = nowMs + delayMs(attemptCount)

    fun isDeadLetter(attemptCount: Int): Boolean = attemptCount >= MAX_ATTEMPTS

    /** The update to apply to a row after a failed push: the new attempt count, when to retry, and whether
     *  it is now a dead letter. */
    data class Failure(val attemptCount: Int, val nextAttemptAt: Long, val deadLettered: Boolean)

    fun onFailure(previousAttempts: Int, nowMs: Long): Failure {
        /**
         * The failure being recorded counts, so the 20th failure dead-letters the row at once. Its
         * nextAttemptAt is still set, but the deadLettered filter in the due-row queries stops
         * further retries.
         */
        val next = previousAttempts + 1
        return Failure(next, nextAttemptAt(next, nowMs), isDeadLetter(next))
    }

    /** A bounded description of a failure: the throwable's message capped at 160 chars, or its class name
     *  when the message is missing or blank. */
    fun describe(e: Throwable): String {
        // The message is trimmed to 160 chars before the blank check, so a whitespace-only message
        // falls back to the class name.
        val msg = e.message?.take(160)?.takeIf { it.isNotBlank() }
        return msg ?: e.javaClass.simpleName
    }
}

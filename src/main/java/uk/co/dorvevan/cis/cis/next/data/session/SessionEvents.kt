package uk.co.dorvevan.cis.cis.next.data.session

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide signal for a session that has ended. Subscribers collect [expired] to react
 * to it. Keeping it a tiny in-memory bus avoids threading a callback through every call site.
 *
 * `pendingLoginNotice` carries a one-shot message into the next Login screen. It is consumed
 * exactly once when read, so a lingering value can never leak into a later, unrelated login.
 */
object SessionEvents {

    const val DEFAULT_EXPIRED_MESSAGE = "Your session has expired. Please sign in again."

    /**
     * With no replay, tryEmit never suspends; a lagging subscriber loses the older message, and
     * emissions with no collector are lost entirely.
     */
    private val _expired = MutableSharedFlow<String>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val expired: SharedFlow<String> = _expired.asSharedFlow()

    /** One-shot notice surfaced on the Login screen after it is shown. */
    @Volatile
    private var pendingLoginNotice: String? = null

    /** Announces an unrecoverable session end; [message] is kept for the Login screen. */
    fun signalExpired(message: String = DEFAULT_EXPIRED_MESSAGE) {
        // Set before emitting, so a collector that navigates to Login on this event can already
        // read the notice.
        pendingLoginNotice = message
        _expired.tryEmit(message)
    }

    /**
     * Returns any pending Login-screen notice exactly once, then clears it; returns null when
     * no expiry has been signalled since the last read.
     */
    fun consumeLoginNotice(): String? {
        // After the first read, later calls return null until signalExpired runs again.
        val notice = pendingLoginNotice
        pendingLoginNotice = null
        return notice
    }
}

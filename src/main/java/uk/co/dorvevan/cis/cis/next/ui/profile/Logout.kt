/*
 * Clears the stored session first, then runs the caller's logout callback.
 */
package uk.co.dorvevan.cis.cis.next.ui.profile

import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

internal suspend fun logout(sessionManager: SessionManager, onLogout: () -> Unit) {
    sessionManager.clearSession()
    onLogout()
}

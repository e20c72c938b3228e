package uk.co.dorvevan.cis.cis.next.data.session

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

import uk.co.dorvevan.cis.cis.next.data.model.LoginResponse
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule
import uk.co.dorvevan.cis.cis.next.data.network.SessionRenewer
import uk.co.dorvevan.cis.cis.next.data.patrolduty.PatrolDutyPushRegistrar
import uk.co.dorvevan.cis.cis.next.widgets.DutyWeekChartWidget
import uk.co.dorvevan.cis.cis.next.widgets.SiteFormsListWidget
import uk.co.dorvevan.cis.cis.next.widgets.UpcomingDutiesWidget

/**
 * A top-level delegate keeps a single DataStore per file in the process; DataStore does not allow
 * two active instances for the same file.
 */
internal val Context.sessionDataStore by preferencesDataStore(name = "cis_session")

class SessionManager(
    private val appContext: Context,
    private val cipher: SessionCipher,
) {

    constructor(appContext: Context) : this(appContext, KeystoreSessionCipher())

    private val userJsonKey = stringPreferencesKey("user_json")

    private val _currentUser = MutableStateFlow<LoginResponse?>(null)
    val currentUser: StateFlow<LoginResponse?> = _currentUser

    /** App-lifetime scope for background side effects (push sync, widgets, renewal). */
    private val pushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Assigning replaces whatever hook was there before, so only the most recently constructed
    // SessionManager receives renewals.
    init {
        // Whenever the renewer mints a fresh token, persist + broadcast it.
        SessionRenewer.onRenewed = { renewed ->
            pushScope.launch { applyRenewedSession(renewed) }
        }
    }

    suspend fun onLoginSuccess(response: LoginResponse) {
        // Memory and the auth token are set before the slower encrypt-and-persist step, so
        // requests can authenticate straight away.
        _currentUser.value = response
        NetworkModule.authToken = response.token
        // Serialise and encrypt off the Main dispatcher.
        val encrypted = withContext(Dispatchers.IO) {
            val json = NetworkModule.gson.toJson(response)
            cipher.encrypt(json)
        }
        appContext.sessionDataStore.edit { it[userJsonKey] = encrypted }
        // Register for push with this session's user id. Fire-and-forget so it
        // never holds up sign-in.
        pushScope.launch {
            PatrolDutyPushRegistrar.registerAfterLogin(appContext, response.id)
        }
        pushScope.launch { refreshDutyWidgets() }
    }

    suspend fun restoreSession(): LoginResponse? {
        val encrypted = appContext.sessionDataStore.data.first()[userJsonKey] ?: return null
        // Decrypt off the Main dispatcher.
        val json = withContext(Dispatchers.IO) { cipher.decrypt(encrypted) } ?: return null
        // Undecryptable or unparseable data yields null but stays stored. Only an expired token
        // clears it below.
        val response = runCatching {
            NetworkModule.gson.fromJson(json, LoginResponse::class.java)
        }.getOrNull() ?: return null
        // A persisted JWT past its expiry cannot authenticate any request, so
        // drop the stored session.
        if (JwtClaims.isExpired(response.token)) {
            clearSession()
            return null
        }
        _currentUser.value = response
        NetworkModule.authToken = response.token
        // Re-register for push on every authenticated launch.
        pushScope.launch {
            PatrolDutyPushRegistrar.registerAfterLogin(appContext, response.id)
        }
        return response
    }

    /**
     * Reads the persisted session without publishing it to memory or
     * touching the auth token. Returns null when there is no session, it
     * cannot be read, or its token has expired.
     */
    suspend fun peekSession(): LoginResponse? {
        val encrypted = appContext.sessionDataStore.data.first()[userJsonKey] ?: return null
        val json = withContext(Dispatchers.IO) { cipher.decrypt(encrypted) } ?: return null
        val response = runCatching { NetworkModule.gson.fromJson(json, LoginResponse::class.java) }.getOrNull() ?: return null
        // Unlike restoreSession, an expired session is reported as null but left stored.
        return if (JwtClaims.isExpired(response.token)) null else response
    }

    /**
     * Renew the active session's JWT if it is inside its renewal window.
     * Returns true if a renewed token was minted.
     */
    suspend fun renewIfNeeded(): Boolean {
        val token = _currentUser.value?.token ?: return false
        if (!JwtClaims.shouldRenew(token)) return false
        // Expired only signals; clearing the session is left to whoever observes the event.
        return when (SessionRenewer.renew(token)) {
            // onRenewed (wired in init) persists + broadcasts the fresh token.
            is SessionRenewer.Outcome.Renewed -> true
            // The token is dead — signal expiry.
            SessionRenewer.Outcome.Expired -> {
                SessionEvents.signalExpired()
                false
            }
            // Failure — leave the session intact for the next attempt.
            is SessionRenewer.Outcome.Failed -> false
        }
    }

    /**
     * Commit an update to the session when the renewer mints a fresh
     * token. Only applies when the renewed session is for the user already
     * signed in.
     */
    suspend fun applyRenewedSession(renewed: LoginResponse) {
        val current = _currentUser.value ?: return
        // A renewal that finishes after logout finds no current user, and one for a different
        // account is ignored. Neither can revive or overwrite the active session.
        if (renewed.id != current.id) return
        _currentUser.value = renewed
        NetworkModule.authToken = renewed.token
        val encrypted = withContext(Dispatchers.IO) {
            cipher.encrypt(NetworkModule.gson.toJson(renewed))
        }
        appContext.sessionDataStore.edit { it[userJsonKey] = encrypted }
    }

    /** The user id from the persisted session, if any. */
    suspend fun peekUserId(): Int? = peekSession()?.id

    suspend fun clearSession() {
        // Capture the id before clearing, because deregistration still needs it after the
        // in-memory user is gone.
        val loggedOutUserId = _currentUser.value?.id
        _currentUser.value = null
        // Revoke the device's push registration for the logged-out account. The call needs the
        // account's bearer, so it runs before the token is cleared, and is cut short when the
        // server does not answer soon.
        loggedOutUserId?.let { userId ->
            withTimeoutOrNull(DEREGISTER_TIMEOUT_MS) {
                PatrolDutyPushRegistrar.deregisterOnLogout(userId)
            }
        }
        NetworkModule.authToken = null
        appContext.sessionDataStore.edit { it.remove(userJsonKey) }
        // Refresh the home-screen widgets.
        pushScope.launch { refreshDutyWidgets() }
    }

    private suspend fun refreshDutyWidgets() {
        // Each widget is wrapped separately so one failing refresh does not skip the others.
        runCatching { UpcomingDutiesWidget.refresh(appContext) }
        runCatching { DutyWeekChartWidget.refresh(appContext) }
        runCatching { SiteFormsListWidget.refresh(appContext) }
    }

    private companion object {
        const val DEREGISTER_TIMEOUT_MS = 5_000L
    }
}

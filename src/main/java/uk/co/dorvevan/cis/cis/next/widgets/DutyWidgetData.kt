package uk.co.dorvevan.cis.cis.next.widgets

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.flow.first

import uk.co.dorvevan.cis.cis.next.data.model.UpcomingPatrolDutyDto
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule
import uk.co.dorvevan.cis.cis.next.data.patrolduty.PatrolDutyRepository
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

/** Preferences store backing the duty widgets' cache. */
internal val Context.dutyWidgetCacheDataStore by preferencesDataStore(name = "duty_widget_cache")

/**
 * Loads upcoming duty data for the week-chart widget.
 *
 * Fetch strategy:
 * 1. Return [DutyWidgetState.LoggedOut] immediately if no session exists (logged out).
 * 2. Attempt a live fetch via [PatrolDutyRepository.getUpcoming] with take=100; cache the
 *    result as JSON together with the user ID and return it as [DutyWidgetState.Loaded]
 *    (fromCache = false).
 * 3. On any failure, fall back to the last on-disk cache, verified to belong to the same user
 *    ID. Return [DutyWidgetState.Loaded] (fromCache = true) with the cached duties if a
 *    matching, parseable cache exists, or with an empty list otherwise.
 */
object DutyWidgetData {
    private const val FETCH_TAKE = 100
    // Cache shape is List<UpcomingPatrolDutyDto> rather than a wrapper.
    private val listType = TypeToken.getParameterized(List::class.java, UpcomingPatrolDutyDto::class.java).type
    private val cachedJsonKey = stringPreferencesKey("duties_json")
    /**
     * The owner's ID is stored beside the JSON so the fallback can refuse a cache written for
     * another user.
     */
    private val cachedUserIdKey = intPreferencesKey("duties_user_id")

    suspend fun load(context: Context): DutyWidgetState {
        val appContext = context.applicationContext
        // User ID check on every load keeps the cache and the session in sync: a cache written
        // for another user is never served.
        val session = SessionManager(appContext).peekSession() ?: return DutyWidgetState.LoggedOut
        val userId = session.id
        // As SiteFormsWidgetData does: the stored token is handed on when the app has set none.
        if (NetworkModule.authToken.isNullOrBlank()) NetworkModule.authToken = session.token
        // Any exception from the fetch counts as a failure and falls through to the cache.
        val live = runCatching {
            PatrolDutyRepository().getUpcoming(take = FETCH_TAKE)
        }.getOrNull()
        if (live != null) {
            // JSON and user ID go in one edit, so they are committed together and never
            // mismatched.
            appContext.dutyWidgetCacheDataStore.edit { prefs ->
                prefs[cachedJsonKey] = NetworkModule.gson.toJson(live)
                prefs[cachedUserIdKey] = userId
            }
            return DutyWidgetState.Loaded(duties = live, fromCache = false)
        }

        // Live fetch failed — serve from on-disk cache if the user ID still matches.
        val prefs = appContext.dutyWidgetCacheDataStore.data.first()
        // A missing stored ID never equals the non-null userId, so an unowned cache is ignored.
        val rawJson = prefs[cachedJsonKey]?.takeIf { prefs[cachedUserIdKey] == userId }
        val cached = rawJson?.let {
            // Unparseable JSON becomes null and ends up as an empty list.
            runCatching { NetworkModule.gson.fromJson<List<UpcomingPatrolDutyDto>>(it, listType) }
                .getOrNull()
        }
        // fromCache stays true even when empty, so callers can tell a failed fetch from a live
        // empty result.
        return DutyWidgetState.Loaded(duties = cached ?: emptyList(), fromCache = true)
    }
}

/*
 * Produces the site forms widget state. With no stored session it returns LoggedOut. Otherwise it
 * fetches the first page of forms and, on success, stores the result as JSON in a preferences
 * DataStore, tagged with the session's user id. On failure it reads that cache back, but only for
 * the same user.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormListItemDto
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager

private val Context.siteFormsWidgetCacheDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "site_forms_widget_cache",
)

/**
 * Loads site forms for the widget, falling back to the last list cached for the
 * same user when the live fetch fails.
 */
internal object SiteFormsWidgetData {
    // Sent as length with start 0, so at most this many forms are fetched and cached.
    private const val FETCH_TAKE = 10

    private val listType = TypeToken.getParameterized(
        List::class.java,
        SiteFormListItemDto::class.java,
    ).type

    private val cachedJsonKey = stringPreferencesKey("site_forms_json")
    private val cachedUserIdKey = intPreferencesKey("site_forms_user_id")

    suspend fun load(context: Context): SiteFormsWidgetState {
        val appContext = context.applicationContext
        val session = SessionManager(appContext).peekSession() ?: return SiteFormsWidgetState.LoggedOut

        // Fills the shared token only when it is empty or blank, so an existing token is kept.
        if (NetworkModule.authToken.isNullOrBlank()) {
            NetworkModule.authToken = session.token
        }

        // Exceptions, an unsuccessful response and null data all become null, which leads to the
        // cache fallback.
        val result = runCatching {
            NetworkModule.apiService.listSiteForms(start = 0, length = FETCH_TAKE)
                .takeIf { it.isSuccess }?.data
        }.getOrNull()

        if (result != null) {
            appContext.siteFormsWidgetCacheDataStore.edit { prefs ->
                prefs[cachedJsonKey] = NetworkModule.gson.toJson(result)
                prefs[cachedUserIdKey] = session.id
            }
            return SiteFormsWidgetState.Loaded(result, fromCache = false)
        }

        val prefs = appContext.siteFormsWidgetCacheDataStore.data.first()
        val cachedJson = prefs[cachedJsonKey]
        val cachedUserId = prefs[cachedUserIdKey]
        // The cache is ignored if either key is missing or it belongs to another user id, and
        // unparseable JSON also yields null.
        val cached = if (cachedJson != null && cachedUserId == session.id) {
            runCatching { NetworkModule.gson.fromJson<List<SiteFormListItemDto>>(cachedJson, listType) }
                .getOrNull()
        } else null

        // Always reports fromCache = true, even when nothing usable was cached and the list is
        // empty.
        return SiteFormsWidgetState.Loaded(cached ?: emptyList(), fromCache = true)
    }
}

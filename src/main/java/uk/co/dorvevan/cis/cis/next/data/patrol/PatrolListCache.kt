/*
 * Stores per-site patrol data as JSON strings in one Preferences DataStore, converting it with the
 * shared Gson instance from NetworkModule. Patrol lists and the single snap patrol for each site
 * sit side by side under different key prefixes, so saving one never replaces the other. Each load
 * reads the current snapshot once and returns null when the key is missing or its JSON fails to
 * parse.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.coroutines.flow.first
import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule

/**
 * The delegate is declared on Context, so every PatrolListCache built from the same context writes
 * to the one shared "patrol_list_cache" file.
 */
internal val Context.patrolListCacheDataStore: DataStore<Preferences>
    by preferencesDataStore(name = "patrol_list_cache")

/**
 * DataStore-backed cache (Gson) for:
 *  • the assigned-patrol list per site;
 *  • the pre-built "snap" PatrolModel per site.
 */
class PatrolListCache(private val appContext: Context) {

    // Gson needs the full generic type here, because with a bare List class it would produce maps
    // instead of PatrolModel objects.
    private val listType: Type =
        TypeToken.getParameterized(List::class.java, PatrolModel::class.java).type

    // Site 42, for example, maps to "site_42", while its snap entry uses "snap_42".
    private fun key(siteId: Int): Preferences.Key<String> = stringPreferencesKey("site_$siteId")

    // Each save overwrites the whole stored list for the site; it does not merge with earlier
    // entries.
    suspend fun save(siteId: Int, patrols: List<PatrolModel>) {
        appContext.patrolListCacheDataStore.edit { prefs ->
            prefs[key(siteId)] = NetworkModule.gson.toJson(patrols)
        }
    }

    /** Cached patrol list for [siteId], or null if none has been stored or it can't be parsed. */
    suspend fun load(siteId: Int): List<PatrolModel>? {
        val prefs = appContext.patrolListCacheDataStore.data.first()
        val json = prefs[key(siteId)] ?: return null
        return runCatching {
            NetworkModule.gson.fromJson<List<PatrolModel>>(json, listType)
        }.getOrNull()
    }

    // ── Snap patrol cache (one pre-built PatrolModel per site) ───────────────

    private fun snapKey(siteId: Int): Preferences.Key<String> = stringPreferencesKey("snap_$siteId")

    suspend fun saveSnapPatrol(siteId: Int, patrol: PatrolModel) {
        appContext.patrolListCacheDataStore.edit { prefs ->
            prefs[snapKey(siteId)] = NetworkModule.gson.toJson(patrol)
        }
    }

    suspend fun loadSnapPatrol(siteId: Int): PatrolModel? {
        val prefs = appContext.patrolListCacheDataStore.data.first()
        val json = prefs[snapKey(siteId)] ?: return null
        // A single model has no generic parameter to keep, so the plain class is enough for Gson.
        return runCatching {
            NetworkModule.gson.fromJson(json, PatrolModel::class.java)
        }.getOrNull()
    }
}

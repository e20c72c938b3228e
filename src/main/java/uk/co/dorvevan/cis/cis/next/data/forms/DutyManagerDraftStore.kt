/*
 * Persists one JSON duty manager log draft per DutyManagerVersion in a Preferences DataStore. save
 * keys the entry by the draft's own version, and load and clear key it by the given version, so
 * all three address the same entry. Errors are swallowed: load returns null, and save or clear
 * leave things unchanged.
 */
package uk.co.dorvevan.cis.cis.next.data.forms

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.google.gson.Gson

import kotlinx.coroutines.flow.first

import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerLogDraft
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerVersion
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule

/**
 * The delegate gives one DataStore for this file name, shared by every store instance.
 */
internal val Context.formsDataStore: DataStore<Preferences> by preferencesDataStore(name = "forms_drafts")

class DutyManagerDraftStore(private val appContext: Context) {

    // Single instance reused for all operations — Gson is thread-safe after construction
    private val gson: Gson = NetworkModule.gson

    // The key uses the enum constant's name, so renaming a constant strands drafts saved under the
    // old name.
    private fun key(version: DutyManagerVersion): Preferences.Key<String> =
        stringPreferencesKey("duty_manager_draft_${version.name}")

    // Reads only the current snapshot. A missing key or unparsable JSON both yield null.
    suspend fun load(version: DutyManagerVersion): DutyManagerLogDraft? = runCatching {
        val json = appContext.formsDataStore.data.first()[key(version)]
        json?.let { gson.fromJson(it, DutyManagerLogDraft::class.java) }
    }.getOrNull()

    suspend fun save(draft: DutyManagerLogDraft) {
        runCatching {
            appContext.formsDataStore.edit { it[key(draft.version)] = gson.toJson(draft) }
        }
        // Failures are silently ignored
    }

    suspend fun clear(version: DutyManagerVersion) {
        runCatching {
            appContext.formsDataStore.edit { it.remove(key(version)) }
        }
        // Failures are silently ignored
    }
}

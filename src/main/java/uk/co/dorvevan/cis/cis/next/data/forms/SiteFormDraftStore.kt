package uk.co.dorvevan.cis.cis.next.data.forms

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import uk.co.dorvevan.cis.cis.next.data.model.SiteFormDraft
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule

/** One unfinished site form response per form, kept in formsDataStore as DutyManagerDraftStore keeps its drafts. */
class SiteFormDraftStore(private val appContext: Context) {

    private val gson: Gson = NetworkModule.gson

    private fun key(formId: Int): Preferences.Key<String> = stringPreferencesKey("site_form_draft_$formId")

    /** Null when nothing is stored for the form, or when reading or parsing fails. */
    suspend fun load(formId: Int): SiteFormDraft? = runCatching {
        appContext.formsDataStore.data.first()[key(formId)]?.let { gson.fromJson(it, SiteFormDraft::class.java) }
    }.getOrNull()

    suspend fun save(draft: SiteFormDraft) {
        runCatching { appContext.formsDataStore.edit { it[key(draft.formId)] = gson.toJson(draft) } }
    }

    suspend fun clear(formId: Int) {
        runCatching { appContext.formsDataStore.edit { it.remove(key(formId)) } }
    }
}

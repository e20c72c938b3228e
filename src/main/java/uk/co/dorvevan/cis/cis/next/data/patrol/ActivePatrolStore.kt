package uk.co.dorvevan.cis.cis.next.data.patrol

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import uk.co.dorvevan.cis.cis.next.data.model.PatrolModel
import uk.co.dorvevan.cis.cis.next.data.model.PatrolSession
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule

/**
 * Persists the active patrol, its session and the current run as a JSON blob in SharedPreferences.
 */
class ActivePatrolStore(context: Context) {

    private val prefs =
        context.applicationContext.getSharedPreferences("active_patrol", Context.MODE_PRIVATE)
    private val gson = NetworkModule.gson

    /**
     * @param pendingDraftJson In-progress report draft. Null when no draft is open.
     */
    data class Active(
        val patrol: PatrolModel,
        val session: PatrolSession,
        val runId: String,
        val patrolDutyOccurrenceId: Long? = null,
        val pendingDraftJson: String? = null,
    )

    /** Reads the persisted active patrol, or null if none or unreadable. */
    fun load(): Active? =
        try {
            val json = prefs.getString(KEY, null) ?: return null
            /**
             * Any parse failure, including JSON saved from a different Active shape, is caught
             * below and reads as no active patrol.
             */
            gson.fromJson(json, Active::class.java)
        } catch (_: Throwable) { null }

    fun save(active: Active) {
        try {
            // apply() writes asynchronously and reports no errors. Failures here are swallowed, so
            // save never throws.
            prefs.edit().putString(KEY, gson.toJson(active)).apply()
        } catch (_: Throwable) { }
    }

    /** Persists (or clears, when null) just the in-progress report draft for the active patrol. */
    fun updateDraft(draftJson: String?) {
        // With no active patrol, the draft is dropped silently, because a draft is only stored
        // inside Active.
        val current = load() ?: return
        save(current.copy(pendingDraftJson = draftJson))
    }

    fun clear() {
        try {
            prefs.edit().remove(KEY).apply()
        } catch (_: Throwable) { }
    }

    private companion object {
        const val KEY = "active"
    }
}

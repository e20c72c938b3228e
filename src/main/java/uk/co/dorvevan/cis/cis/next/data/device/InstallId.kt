package uk.co.dorvevan.cis.cis.next.data.device

import android.content.Context

import java.util.UUID

/**
 * Generates and persists a stable 20-character identifier for this
 * app installation.
 *
 * The value is stored in a dedicated SharedPreferences file ([PREFS]).
 * On first launch it is generated; on every subsequent launch it is read from disk.
 */
object InstallId {

    /**
     * Must not exceed 32, the hex digits left in a UUID without dashes.
     */
    const val LENGTH = 20

    private const val PREFS = "install_identity"
    private const val KEY   = "install_id"

    @Volatile
    private var cached: String? = null

    /** Reads or generates the ID and populates the in-memory cache. */
    fun init(context: Context) { cached = get(context) }

    /**
     * Returns the install ID from the in-memory cache.  Throws if [init] has
     * not been called yet.
     */
    val value: String get() = checkNotNull(cached) { "InstallId.init(context) has not been called" }

    /** Returns the existing install ID, or generates and persists a new one, then updates the in-memory cache. */
    fun get(context: Context): String {
        // Once cached, later calls never touch SharedPreferences.
        cached?.let { return it }
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY, null)
        // A stored value of any other length is discarded and replaced, so callers always receive
        // LENGTH characters.
        if (stored != null && stored.length == LENGTH) return stored.also { cached = it }
        return generate().also { newId ->
            prefs.edit().putString(KEY, newId).apply()
            cached = newId
        }
    }

    /**
     * Generates a random 20-character hex String.
     *
     * Uses [UUID.randomUUID], strips the dashes to get 32 hex characters, then
     * truncates to [LENGTH].
     */
    internal fun generate(): String =
        UUID.randomUUID().toString()
            .replace("-", "")
            .take(LENGTH)
}

@file:JvmName("PatrolListCacheKt")

package uk.co.dorvevan.cis.cis.next.data.patrol

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Kept top-level so one DataStore instance serves this file per process.
 */
internal val Context.patrolListCacheDataStore: DataStore<Preferences>
    by preferencesDataStore(name = "patrol_list_cache")

package uk.co.dorvevan.cis.cis.next.data.session

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one DataStore per process for the "session" file; a second instance on that
 * file would conflict.
 */
private val Context.sessionDataStore by preferencesDataStore(name = "session")

package uk.co.dorvevan.cis.cis.next.widgets

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences store backing the duty widgets' cache. */
internal val Context.dutyWidgetCacheDataStore by preferencesDataStore(name = "duty_widget_cache")

package uk.co.dorvevan.cis.cis.next.data.forms

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate, so the whole process shares one DataStore for "forms_drafts".
 */
internal val Context.formsDataStore: DataStore<Preferences> by preferencesDataStore(name = "forms_drafts")

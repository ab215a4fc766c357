/*
 * Exposes one Preferences DataStore, stored as cashback_prefs, on any Context; the delegate
 * creates it once and reuses it.
 */
package com.example.cashback.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "cashback_prefs")

package app.torvoza.android.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences store of the process; DescribePreferences reads and writes it. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "describe_preferences")

/*
 * Adds a preferences DataStore named settings to every Context, one instance per process.
 */
package com.fenterio.sjgc.extension

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore by preferencesDataStore("settings")

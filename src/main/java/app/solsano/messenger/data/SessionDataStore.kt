/*
 * The preferences DataStore behind SessionStore: one instance per file (DataStore allows no
 * second one on the same file in a process), kept under the app's files dir.
 */
package app.solsano.messenger.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import java.util.concurrent.ConcurrentHashMap

private val sessionDataStores = ConcurrentHashMap<String, DataStore<Preferences>>()

val Context.dataStore: DataStore<Preferences>
    get() {
        val file = File(applicationContext.filesDir, "datastore/sconnect_session.preferences_pb")
        return sessionDataStores.computeIfAbsent(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
    }

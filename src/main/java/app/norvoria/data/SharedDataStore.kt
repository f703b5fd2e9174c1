/*
 * Lazily builds one process-wide preferences DataStore and returns that same instance to every
 * caller of get. Creation uses double-checked locking on the object, and the store is built from
 * the application context so no short-lived context is held. The store's work runs on an IO scope
 * whose SupervisorJob keeps one failed child from cancelling the rest.
 */
package app.norvoria.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.FileStorage
import androidx.datastore.core.createMultiProcessCoordinator
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFileSerializer
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The single DataStore<Preferences> instance for the "norvoria" preferences file. The
 * injected [createMultiProcessCoordinator] lets several processes coordinate access to
 * the same file. A corrupted file is replaced with empty preferences.
 */
internal object SharedDataStore {
    /**
     * Volatile makes a store published by one thread visible to the unlocked read in get on other
     * threads.
     */
    @Volatile
    private var instance: DataStore<Preferences>? = null

    fun get(context: Context): DataStore<Preferences> {
        return instance ?: synchronized(this) {
            // The second check inside the lock stops two threads that both saw null from each
            // creating a store for the same file.
            instance ?: create(context.applicationContext).also { instance = it }
        }
    }

    private fun create(context: Context): DataStore<Preferences> {
        val storage = FileStorage(
            serializer = PreferencesFileSerializer,
            coordinatorProducer = { file -> createMultiProcessCoordinator(Dispatchers.IO, file) },
            produceFile = { context.preferencesDataStoreFile("norvoria") },
        )
        return PreferenceDataStoreFactory.create(
            storage = storage,
            corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
            migrations = emptyList(),
            scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
        )
    }
}

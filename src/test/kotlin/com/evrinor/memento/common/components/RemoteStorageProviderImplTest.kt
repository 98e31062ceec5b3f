/*
 * Checks that the remote storage provider keeps its controllers, their records and the records
 * hash across a restart. A first DI graph adds three records, changes one record's credentials and
 * name, and sets a hash, then forces the persistor to write. A second graph, built the same way,
 * must read all of it back, after which removal and reset are checked on the restarted instance.
 * The sync must come after the changes and before the second `start`.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.client.clientTestDI
import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.common.model.AuthorizationAndRefreshToken
import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import org.kodein.di.DI
import org.kodein.di.direct
import org.kodein.di.instance

class RemoteStorageProviderImplTest {
    /** The provider as the client DI builds it; a second call is the program started again. */
    private fun start() = DI {
        // Both calls pass the same name, and the restart check relies on the second graph finding
        // what the first one wrote.
        extend(clientTestDI("remoteprovider"))
        // The manager module plus one module per storage type; the type assertions below expect a
        // Dropbox, a OneDrive and a Google controller.
        remoteStorageProviderManagerDI()
        dropboxRemoteStorageProviderDI()
        oneDriveRemoteStorageProviderDI()
        googleRemoteStorageProviderDI()
    }.direct.let { it.instance<RemoteStorageProvider>() to it.instance<EncryptionPersistor>() }

    /**
     * The expiry is fixed, so two calls with the same value compare equal; `token("b")` gives
     * access "b" and refresh "refresh-b".
     */
    private fun token(value: String) = AuthorizationAndRefreshToken(value, "refresh-$value", Instant.fromEpochSeconds(2_000_000_000))

    @Test
    fun rebuildsEachControllerFromItsStoredRecordAndUpdatesCredentialsAndName() = runBlocking {
        val (provider, persistor) = start()
        val records = mapOf(
            "dropbox-1" to RemoteStorageProviderRecord(SupportedStorageProviderType.DROPBOX, "alice", token("a")),
            "onedrive-1" to RemoteStorageProviderRecord(SupportedStorageProviderType.MICROSOFT_ONEDRIVE, "bob", token("o")),
            "google-1" to RemoteStorageProviderRecord(SupportedStorageProviderType.GOOGLE_GDRIVE, "carol", token("g")),
        )
        records.forEach { (id, record) -> provider.addStorageController(id, record) }
        // 32 bytes of 7, so the hash is non-empty and can be told apart from the empty hash
        // expected after `reset`.
        val hash = HashedData(UByteArray(32) { 7u }, 32)
        provider.updateCurrentRecordsHash(hash)
        provider.updateStorageControllerCredentials("dropbox-1", token("b"))
        provider.updateStorageControllerName("dropbox-1", "Work")
        // Blocking until the write finishes means the second `start` reads the changed state and
        // not an earlier one.
        persistor.syncToStorageImmediately(blockUntilDone = true)

        val (restarted, _) = start()
        assertEquals(records.keys, restarted.listStorageIds())
        assertIs<DropboxRemoteStorageController>(restarted.getStorageController("dropbox-1"))
        assertIs<OneDriveRemoteStorageController>(restarted.getStorageController("onedrive-1"))
        assertIs<GoogleRemoteStorageController>(restarted.getStorageController("google-1"))
        // Each rebuilt controller keeps the map key as its storage id.
        records.keys.forEach { assertEquals(it, restarted.getStorageController(it)!!.storageId) }
        assertEquals(restarted.getAllControllers().toSet(), restarted.getAllStorageControllers())
        val updated = restarted.getCurrentRecordForStorageController("dropbox-1")
        assertEquals(token("b"), updated.authorizationAndRefreshToken)
        assertEquals("Work", updated.remoteStorageMementoName)
        // Updating credentials and name leaves the user id of the record as it was.
        assertEquals("alice", updated.remoteStorageUserId)
        assertEquals(hash, restarted.getCurrentRecordsHash())

        // Changes to the Dropbox record did not touch the OneDrive one.
        assertEquals(token("o"), restarted.getCurrentRecordForStorageController("onedrive-1").authorizationAndRefreshToken)
        restarted.removeAccount("dropbox-1")
        assertEquals(setOf("onedrive-1", "google-1"), restarted.listStorageIds())
        // Reset clears both the storage ids and the hash, leaving a hash with zero bytes.
        restarted.reset()
        assertEquals(emptySet(), restarted.listStorageIds())
        assertEquals(0, restarted.getCurrentRecordsHash().data.size)
    }
}

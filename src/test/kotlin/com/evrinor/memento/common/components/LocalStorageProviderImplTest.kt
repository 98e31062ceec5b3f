/*
 * Checks that LocalStorageProviderImpl keeps added, renamed and removed drives across a restart.
 * start builds a fresh DI graph each call and returns the provider together with the
 * EncryptionPersistor. The test changes drives through the first provider, flushes the persistor,
 * then builds a second graph and checks that it rebuilds the same drives and names.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.client.clientTestDI
import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.common.localization.LocalizedStringProvider
import com.evrinor.common.localization.initializeLocalization
import com.evrinor.generated.localization.memento_common.MementoCommonLocalizationRegistry
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.utils.locale.Locale
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.kodein.di.DI
import org.kodein.di.direct
import org.kodein.di.instance

class LocalStorageProviderImplTest {
    /**
     * Runs before any test, so localization is ready before start builds a graph.
     */
    init {
        initializeLocalization(object : LocalizedStringProvider() {
            init { addRegistry(MementoCommonLocalizationRegistry) }
        }, Locale("en_US"))
    }

    /** The provider as the client DI builds it; a second call is the program started again. */
    private fun start() = DI {
        extend(clientTestDI("localprovider"))
        fileWatcher()
        localStorageProviderDI()
    }.direct.let { it.instance<LocalStorageProvider>() to it.instance<EncryptionPersistor>() }

    @Test
    fun addsRenamesAndRemovesDrivesThatOutliveARestart() = runBlocking {
        val photos = Files.createTempDirectory("photos").toFile()
        val other = Files.createTempDirectory("other").toFile()
        val (provider, persistor) = start()
        // The first file system root, such as / on Unix, is always offered as a local drive.
        assertTrue(LocalDrive(File.listRoots().first().absolutePath) in provider.getLocalDrives())

        val photosId = provider.addStorageController(LocalDrive(photos.absolutePath))
        val otherId = provider.addStorageController(LocalDrive(other.absolutePath))
        assertEquals(setOf(photosId, otherId), provider.listStorageIds())
        val state = provider.getStorageState(photosId)!!
        // A new drive's name defaults to "Local storage " followed by its absolute path.
        assertEquals("Local storage ${photos.absolutePath}", state.storageMementoName)
        assertEquals(SupportedStorageProviderType.LOCAL, state.supportedStorageProvider)
        provider.rename(photosId, "Photos")
        provider.removeStorageController(otherId)
        assertEquals(null, provider.getStorageController(otherId))
        // Blocks until the persisted state is written, so the second graph reads the renamed and
        // pruned drives.
        persistor.syncToStorageImmediately(blockUntilDone = true)

        val (restarted, _) = start()
        assertEquals(setOf(photosId), restarted.listStorageIds())
        // The rebuilt controller's root location is the drive's absolute path, and
        // getAllStorageControllers holds only that instance.
        val controller = restarted.getStorageController(photosId) as LocalStorageController
        assertEquals(setOf<StorageController>(controller), restarted.getAllStorageControllers())
        assertEquals(photos.absolutePath, controller.getPersonalRootFolder().location.provideFileId())
        assertEquals("Photos", restarted.getStorageState(photosId)!!.storageMementoName)
        // reset leaves no stored ids.
        restarted.reset()
        assertEquals(emptySet(), restarted.listStorageIds())
    }
}

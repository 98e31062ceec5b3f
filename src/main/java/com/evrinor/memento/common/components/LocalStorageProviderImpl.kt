/*
 * Tracks local-drive storage controllers by id, keeping id-to-drive records and custom names in
 * properties delegated to the encryption persistor, and rebuilding live controllers from those
 * records at construction. Add, remove and reset change the stored map and the in-memory
 * controller map together, so both stay keyed by the same ids. On Windows, a background coroutine
 * compares the attached drives with the last set it saw and passes the difference to registered
 * listeners. Storage state joins a controller's blocking size query with an optional custom name.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.generated.serialization.versioned.memento_common.CustomNameMapDataModelMarkerSerializer
import com.evrinor.generated.serialization.versioned.memento_common.LocalStorageMapDataModelMarkerSerializer
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import com.evrinor.utils.JvmOperatingSystem
import com.evrinor.utils.PlatformInformation
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.random.UnsecureRandomExtensions
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.kodein.di.DI

class LocalStorageProviderImpl(
    persistor: EncryptionPersistor,
    val fileWatcher: FileWatcher,
    val di: DI
) : LocalStorageProvider {

    val logger = LoggerFactory.createLogger("LocalStorageProviderImpl")

    /**
     * Changes always assign a new copy rather than mutating in place, so every update passes
     * through the delegate's setter.
     */
    var localStorageMap: LocalStorageMap by persistor.encryptedWhenPersisted(initialValue = { LocalStorageMap() }, specificSerializer = LocalStorageMapDataModelMarkerSerializer)

    /**
     * This is a plain property, not delegated, so it is rebuilt from localStorageMap in init and
     * kept in step by add, remove and reset.
     */
    var localStorageControllerMap: Map<String, StorageController>

    var customNameMap: CustomNameMap by persistor.encryptedWhenPersisted(initialValue = { CustomNameMap() }, specificSerializer = CustomNameMapDataModelMarkerSerializer)

    /**
     * With the Unconfined dispatcher, the polling loop runs on the constructing thread until its
     * first delay, so the first drive query happens inside the constructor.
     */
    val coroutineScope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * The copy-on-write set lets listeners register or cancel while the polling loop iterates over
     * them.
     */
    val listeners: MutableSet<LocalDriveAddRemoveListeners> = CopyOnWriteArraySet()
    var presentLocalDrives: Set<LocalDrive>

    init {
        localStorageControllerMap = localStorageMap.map.mapValues {
            LocalStorageController(
                it.key,
                it.value.localDrive,
                fileWatcher
            )
        }
        // The starting set is the stored drives, not the attached ones, so the first poll reports
        // any gap: stored {C, D} and attached {C, E} give added {E} and removed {D}.
        presentLocalDrives = localStorageMap.map.values.map { it.localDrive }.toSet()
        if (PlatformInformation.jvmOperatingSystem == JvmOperatingSystem.WINDOWS) {
            // Poll the drive list every two seconds and notify listeners about added and removed drives
            coroutineScope.launch {
                while(true) {
                    val currentState = LocalStorageDriveHelper.getAllDrives()
                    // This compares whole sets for equality, so a change in order alone triggers
                    // nothing.
                    if (currentState != presentLocalDrives) {
                        listeners.forEach {
                            val removed = presentLocalDrives - currentState
                            val added = currentState - presentLocalDrives
                            it.added.invoke(added)
                            it.removed.invoke(removed)
                        }
                        // The baseline moves only after every listener has been notified with the
                        // same added and removed sets.
                        presentLocalDrives = currentState
                    }
                    delay(2.seconds)
                }

            }
        }
    }

    override fun getAllStorageControllers(): Set<StorageController> {
        return localStorageControllerMap.values.toSet()
    }

    override fun getLocalDrives(): Set<LocalDrive> {
        LocalStorageDriveHelper.getAllDrives().forEach {
            logger.debug("DRIVE $it")
        }
        // The logged drives and the returned drives come from two separate queries.
        return LocalStorageDriveHelper.getAllDrives()
    }

    override fun addStorageController(drive: LocalDrive): String {
        val randomId = UnsecureRandomExtensions.unsecureRandomUrlSafeBase64String(Random, 15)
        // The persisted record uses the drive's own name, and the returned id is the key in both
        // maps.
        localStorageMap = localStorageMap.copy(localStorageMap.map + Pair(randomId, LocalStorageControllerPersistableData(drive.name, drive)))
        localStorageControllerMap = localStorageControllerMap + Pair(randomId, LocalStorageController(randomId, drive, fileWatcher))
        return randomId
    }

    override fun removeStorageController(storageControllerId: String) {
        // An unknown id leaves both maps unchanged.
        localStorageMap = localStorageMap.copy(localStorageMap.map - storageControllerId)
        localStorageControllerMap = localStorageControllerMap - storageControllerId
    }

    override fun getStorageController(storageControllerId: String): StorageController? {
        return localStorageControllerMap[storageControllerId]
    }

    override fun listStorageIds(): Set<String> {
        return localStorageMap.map.keys
    }

    override fun getStorageState(storageControllerId: String): IndividualStorageState {
        // An unknown id gives null here, and the cast then throws.
        val localStorageController = localStorageControllerMap[storageControllerId] as LocalStorageController
        val storageInfo = localStorageController.getStorageInfoBlocking()
        // A name set through rename wins over the drive's display name.
        val name = customNameMap.map[storageControllerId] ?: storageInfo.displayName

        return IndividualStorageState(
            storageId = storageControllerId,
            storageMementoName = name,
            supportedStorageProvider = SupportedStorageProviderType.LOCAL,
            freeSpace = storageInfo.totalSize - storageInfo.usedSize,
            totalSpace = storageInfo.totalSize
        )
    }

    override fun listenForLocalDriveChanges(addRemoveListener: LocalDriveAddRemoveListeners): ListenerCancel {
        listeners.add(addRemoveListener)
        // Cancelling removes this exact listener instance, and a second call does nothing.
        return ListenerCancel {
            listeners.remove(addRemoveListener)
        }
    }

    override fun rename(storageControllerId: String, newName: String) {
        // Names are kept apart from localStorageMap, so remove and reset leave them in place.
        customNameMap = customNameMap.copy(customNameMap.map + Pair(storageControllerId, newName))
    }

    override fun reset() {
        localStorageMap = LocalStorageMap()
        localStorageControllerMap = mapOf()
    }
}

/*
 * Keeps the remote storage accounts in two maps keyed by storage controller id. The persisted map
 * holds each account's record (type, token and name), and the in-memory map holds one controller
 * per record, built through the DI factories. The init block builds controllers for every stored
 * record; addStorageController adds to both maps, removeAccount takes from both, and reset empties
 * everything. Token and name updates change only the persisted record, which the OneDrive
 * controller reads again on each request. A records hash is stored alongside.
 */
package com.evrinor.memento.common.components

import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.common.model.AuthorizationAndRefreshToken
import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.generated.serialization.versioned.evrinor_crypto.HashedDataDataModelMarkerSerializer
import com.evrinor.generated.serialization.versioned.memento_common.RemoteStorageProviderMapDataModelMarkerSerializer
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * One instance for the whole container, so every caller sees the same accounts.
 */
fun DI.MainBuilder.remoteStorageProviderManagerDI() {
    bind<RemoteStorageProvider> {
        singleton {
            val encryptionPersistor: EncryptionPersistor = instance()
            RemoteStorageProviderImpl(encryptionPersistor, di)
        }
    }
}

@OptIn(ExperimentalUnsignedTypes::class)
class RemoteStorageProviderImpl(
    persistor: EncryptionPersistor,
    val di: DI
) : RemoteStorageProvider {
    /**
     * Assigned in init, and replaced as a whole on each change instead of altered in place.
     */
    private var storageControllerMap: Map<String, RemoteStorageController>

    /**
     * Delegated to the persistor, which keeps it encrypted when persisted; initialValue supplies
     * an empty map.
     */
    private var remoteStorageProviderMap by persistor.encryptedWhenPersisted<RemoteStorageProviderMap, RemoteStorageProviderMap>(
        specificSerializer = RemoteStorageProviderMapDataModelMarkerSerializer,
        initialValue = { RemoteStorageProviderMap() }
    )

    /**
     * Starts as empty hash data, and reset returns it to that.
     */
    private var currentHash by persistor.encryptedWhenPersisted<HashedData, HashedData>(
        specificSerializer = HashedDataDataModelMarkerSerializer,
        initialValue = { HashedData(UByteArray(0), 0) }
    )


    init {
        // Here we instantiate controllers for all the existing accounts
        storageControllerMap =
            remoteStorageProviderMap.map.map {
                val storageControllerType = it.value.storageType
                val storageControllerId = it.key
                val controllerConfig = StorageControllerConfiguration(this, storageControllerId)
                // The record's type picks the controller class, and each lookup gets a new
                // controller bound to this provider and id; a type without a branch stops
                // construction with RuntimeException.
                val controller: RemoteStorageController =
                    when (storageControllerType) {
                        SupportedStorageProviderType.GOOGLE_GDRIVE -> {
                            di.direct.instance<StorageControllerConfiguration, GoogleRemoteStorageController>(arg = controllerConfig)
                        }

                        SupportedStorageProviderType.MICROSOFT_ONEDRIVE -> {
                            di.direct.instance<StorageControllerConfiguration, OneDriveRemoteStorageController>(arg = controllerConfig)
                        }

                        SupportedStorageProviderType.DROPBOX -> {
                            di.direct.instance<StorageControllerConfiguration, DropboxRemoteStorageController>(arg = controllerConfig)
                        }

                        else -> throw RuntimeException("Unsupported controller type in remote storage provider")
                    }
                val communicator = controller
                it.key to communicator
            }.toMap()

    }

    override fun getAllStorageControllers(): Set<StorageController> {
        return storageControllerMap.values.toSet()
    }

    override fun addStorageController(storageControllerId: String, credentials: RemoteStorageProviderRecord) {
        // The record is stored first; the controller built next replaces any earlier one under the
        // same id.
        remoteStorageProviderMap = remoteStorageProviderMap.copy(remoteStorageProviderMap.map + (storageControllerId to credentials))
        val providerType = credentials.storageType
        val controllerConfig = StorageControllerConfiguration(this, storageControllerId)
        val controller: RemoteStorageController =
            when (providerType) {
                SupportedStorageProviderType.GOOGLE_GDRIVE -> {
                    di.direct.instance<StorageControllerConfiguration, GoogleRemoteStorageController>(arg = controllerConfig)
                }

                SupportedStorageProviderType.MICROSOFT_ONEDRIVE -> {
                    di.direct.instance<StorageControllerConfiguration, OneDriveRemoteStorageController>(arg = controllerConfig)
                }

                SupportedStorageProviderType.DROPBOX -> {
                    di.direct.instance<StorageControllerConfiguration, DropboxRemoteStorageController>(arg = controllerConfig)
                }

                else -> throw RuntimeException("Unsupported controller type in remote storage provider")
            }
        val communicator = controller
        storageControllerMap = storageControllerMap + Pair(storageControllerId, communicator)
    }

    override fun updateStorageControllerCredentials(storageControllerId: String, credentials: AuthorizationAndRefreshToken) {
        val remoteStorageProviderCredentials =
            remoteStorageProviderMap.map[storageControllerId]
        // The record must already exist, and only its token is replaced; the OneDrive controller
        // reads the new token on its next request.
        remoteStorageProviderMap = remoteStorageProviderMap.copy(remoteStorageProviderMap.map + (storageControllerId to (remoteStorageProviderCredentials!!.copy(authorizationAndRefreshToken = credentials))))
    }

    override fun updateStorageControllerName(
        storageControllerId: String,
        newName: String
    ) {
        val remoteStorageProviderCredentials = remoteStorageProviderMap.map[storageControllerId]
        // Only the name changes; an unknown id throws NullPointerException here.
        remoteStorageProviderMap = remoteStorageProviderMap.copy(remoteStorageProviderMap.map + (storageControllerId to (remoteStorageProviderCredentials!!.copy(remoteStorageMementoName = newName))))
    }

    override fun getStorageController(storageControllerId: String): StorageController? {
        return storageControllerMap[storageControllerId]
    }

    override fun listStorageIds(): Set<String> {
        // These are the keys of the current map; since any change replaces the map, the returned
        // set does not follow later changes.
        return storageControllerMap.keys
    }

    override fun getAllControllers(): List<RemoteStorageController> {
        return storageControllerMap.values.toList()
    }

    override fun removeAccount(storageControllerId: String) {
        // Both the controller and the stored record are removed; an unknown id changes nothing.
        storageControllerMap = storageControllerMap - storageControllerId
        remoteStorageProviderMap = remoteStorageProviderMap.copy(remoteStorageProviderMap.map - storageControllerId)
    }
    
    /**
     * The OneDrive controller comes here for its token on every request; an id with no record
     * throws NullPointerException.
     */
    override fun getCurrentRecordForStorageController(storageControllerId: String) = remoteStorageProviderMap.map[storageControllerId]!!

    override fun getCurrentRecordsHash(): HashedData {
        return currentHash
    }

    override fun updateCurrentRecordsHash(hash: HashedData) {
        currentHash = hash
    }
    
    override fun reset() {
        // Empties the controllers, the records and the hash together.
        storageControllerMap = mutableMapOf()
        remoteStorageProviderMap = RemoteStorageProviderMap()
        currentHash = HashedData(UByteArray(0), 0)
    }
}

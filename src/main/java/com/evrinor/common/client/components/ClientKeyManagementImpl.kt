/*
 * Keeps a client's device record, device signature key pair, user universal key set and sync
 * symmetric key in properties delegated to persistor.encryptedWhenPersisted, each starting as
 * null. storeDevice validates the device against the root signature public key and then writes all
 * four. updateDevice and updateEvriNorTicket replace only the device and then pass it back through
 * storeDevice, forcing the other three stored values non-null, so storeDevice must have run first.
 * reset nulls all four and then clears the persistor's data.
 */
package com.evrinor.common.client.components

import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.CustomPersistorSerializerAndDeserializer
import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.DeviceDataModelMarker
import com.evrinor.common.model.crypto.UniversalKeySet
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionKeyPair
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionKey
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.crypto.ppe.signatures.SignatureKeyPairDataModelMarker
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignatureSecretKey
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceDataModelMarkerNullableSerializer
import com.evrinor.utils.conversion.toBase64String
import com.evrinor.utils.conversion.ubyteArrayFromBase64String

class ClientKeyManagementImpl(
    private val evrinorRootSignaturePublicKey: SignaturePublicKey,
    val persistor: EncryptionPersistor
): ClientKeyManagement {


    // Stored as "<base64 public key>|<base64 secret key>"
    private val signatureKeyPairPersistorHelper = CustomPersistorSerializerAndDeserializer<SignatureKeyPair?>(
        serializer = {
            it?.let {
                "${it.publicKey.data.toBase64String()}|${it.secretKey.data.toBase64String()}"
            }
        },
        deserializer = {
            it?.let {
                // Standard Base64 output never contains '|', so a value written by the serializer
                // above splits into the public key at index 0 and the secret key at index 1.
                val split = it.split("|")
                SignatureKeyPair(
                    publicKey = SignaturePublicKey(split[0].ubyteArrayFromBase64String()),
                    secretKey = SignatureSecretKey(split[1].ubyteArrayFromBase64String())
                )
            }
        })

    /**
     * The key set is persisted as Base64 of its own byte serialization and rebuilt with
     * deserializeFromUByteArray.
     */
    private val universalKeySetPersistorHelper = CustomPersistorSerializerAndDeserializer<UniversalKeySet?>(
        serializer = {
            it?.let {
                "${it.serializeToUByteArray().toBase64String()}"
            }
        },
        deserializer = {
            it?.let {
             UniversalKeySet.deserializeFromUByteArray(it.ubyteArrayFromBase64String())
            }
        })

    /**
     * Only the raw key bytes are kept, as Base64; null passes through as null in both directions.
     */
    private val symmetricAuthenticatedEncryptionKeyPersistorHelper = CustomPersistorSerializerAndDeserializer<SymmetricAuthenticatedEncryptionKey?>(
        serializer = {
            it?.let {
                it.data.toBase64String()
            }
        },
        deserializer = {
            it?.let {
                SymmetricAuthenticatedEncryptionKey(it.ubyteArrayFromBase64String())
            }
        })

    /**
     * Uses the generated nullable serializer instead of a custom helper; null means no device is
     * registered.
     */
    private var currentDevice: Device? by persistor.encryptedWhenPersisted<DeviceDataModelMarker, Device?>(
        initialValue = { null },
        specificSerializer = DeviceDataModelMarkerNullableSerializer
    )


    private var currentDeviceSignatureKeyPair: SignatureKeyPair? by persistor.encryptedWhenPersisted<SignatureKeyPairDataModelMarker, SignatureKeyPair?>(
        initialValue = { null },
        customSerialization = signatureKeyPairPersistorHelper
    )

    private var currentUserUniversalKeySet: UniversalKeySet? by persistor.encryptedWhenPersisted<UniversalKeySet, UniversalKeySet?>(
        initialValue = { null },
        customSerialization = universalKeySetPersistorHelper
    )

    private var currentSyncSymmetricKey: SymmetricAuthenticatedEncryptionKey? by persistor.encryptedWhenPersisted<SymmetricAuthenticatedEncryptionKey, SymmetricAuthenticatedEncryptionKey?>(
        initialValue = { null },
        customSerialization = symmetricAuthenticatedEncryptionKeyPersistorHelper
    )




    /**
     * Registration is judged by the device record alone, not by whether the keys are present.
     */
    override fun isDeviceRegistered() = currentDevice != null


    private fun checkIfDeviceIsRegistered() {
        currentDevice ?: throw DeviceNotRegisteredException()
    }


    override fun provideRootPublicKey(): SignaturePublicKey {
        return evrinorRootSignaturePublicKey
    }

    override fun provideDeviceKeyPair(): SignatureKeyPair? {
        return currentDeviceSignatureKeyPair
    }

    override fun provideUserKeyPair(): SignatureKeyPair? {
        return currentUserUniversalKeySet?.signatureKeyPair
    }

    override fun provideAsymmetricEncryptionKeyPair(): AsymmetricAuthenticatedEncryptionKeyPair? {
        return currentUserUniversalKeySet?.encryptionKeys
    }


    override fun provideCurrentDevice(): Device? {
        return currentDevice
    }

    override fun provideUniversalKeySet(): UniversalKeySet? {
        return currentUserUniversalKeySet
    }

    override fun provideSyncSymmetricKey(): SymmetricAuthenticatedEncryptionKey? {
        return currentSyncSymmetricKey
    }

    override fun updateEvriNorTicket(deviceWithUpdatedTicket: Device) {
        // Requires a stored device, or the !! throws; only the ticket and name may differ from the
        // stored device.
        if (currentDevice!!.equalIgnoringTicketAndName(evrinorRootSignaturePublicKey, deviceWithUpdatedTicket)) {
            currentDevice = deviceWithUpdatedTicket
            // Rewrites all four values, the three keys unchanged, and validates the device again
            // inside storeDevice.
            storeDevice(currentDevice!!, currentDeviceSignatureKeyPair!!, currentUserUniversalKeySet!!, currentSyncSymmetricKey!!)
        } else {
            throw RuntimeException("Device with updated ticket doesn't match currently stored device!")
        }
    }

    override fun updateDevice(device: Device) {
        // The new device must carry the public key of the stored device signature key pair, which
        // must itself be present.
        if (device.publicKey != currentDeviceSignatureKeyPair!!.publicKey) {
            throw RuntimeException("Public key mismatch when updating device!")
        }
        // Validation runs before the assignment, so the property is set only after this call
        // returns normally.
        device.validate(evrinorRootSignaturePublicKey)
        currentDevice = device
        storeDevice(currentDevice!!, currentDeviceSignatureKeyPair!!, currentUserUniversalKeySet!!, currentSyncSymmetricKey!!)
    }

    override fun storeDevice(
        device: Device,
        deviceSignatureKeyPair: SignatureKeyPair,
        userUniversalKeySet: UniversalKeySet,
        syncSymmetricKey: SymmetricAuthenticatedEncryptionKey
    ) {
        // Validation comes first, so if it throws, none of the four persisted values change.
        device.validate(evrinorRootSignaturePublicKey)
        println("Storing device: $device")
        currentDeviceSignatureKeyPair = deviceSignatureKeyPair
        currentUserUniversalKeySet = userUniversalKeySet
        currentSyncSymmetricKey = syncSymmetricKey
        // The device is written last, so isDeviceRegistered turns true only once the keys have
        // been assigned.
        currentDevice  = device
    }


    /**
     * The properties are nulled before clearAllData, so the in-memory state and the cleared store
     * both end up empty.
     */
    override suspend fun reset() {
        currentDevice = null
        currentDeviceSignatureKeyPair = null
        currentUserUniversalKeySet = null
        currentSyncSymmetricKey = null
        persistor.clearAllData()
    }
}

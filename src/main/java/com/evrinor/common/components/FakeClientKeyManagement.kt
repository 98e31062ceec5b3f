/*
 * Keeps client key and device state in plain in-memory fields for tests, with no persistence.
 * storeDevice fills all four fields at once, and reset clears them all. The provide methods hand
 * back the current field or part of the user key set, so their results reflect whatever was last
 * stored.
 */
package com.evrinor.common.components

import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.UniversalKeySet
import com.evrinor.common.test.testRootUniversalKeySet
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionKeyPair
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionKey
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey

class FakeClientKeyManagement() : ClientKeyManagement {

    var currentDevice: Device? = null

    var currentDeviceKeyPair: SignatureKeyPair? = null
    var currentUserUniversalKeySet: UniversalKeySet? = null
    var currentSyncSymmetricKey: SymmetricAuthenticatedEncryptionKey? = null

    override fun provideRootPublicKey(): SignaturePublicKey {
        // This comes from the shared test fixture, not from stored state, so it stays the same
        // across storeDevice and reset.
        return testRootUniversalKeySet.signatureKeyPair.publicKey
    }

    override fun provideDeviceKeyPair() = currentDeviceKeyPair

    /**
     * This is derived from currentUserUniversalKeySet. It and provideAsymmetricEncryptionKeyPair
     * therefore return null before storeDevice has run and after reset.
     */
    override fun provideUserKeyPair(): SignatureKeyPair? = currentUserUniversalKeySet?.signatureKeyPair

    override fun provideAsymmetricEncryptionKeyPair(): AsymmetricAuthenticatedEncryptionKeyPair? = currentUserUniversalKeySet?.encryptionKeys

    override fun provideCurrentDevice(): Device? = currentDevice

    override fun provideUniversalKeySet(): UniversalKeySet? = currentUserUniversalKeySet

    override fun provideSyncSymmetricKey(): SymmetricAuthenticatedEncryptionKey? = currentSyncSymmetricKey

    /**
     * Only the device is replaced; the key pair, key set and sync key stay as they are, the same
     * as in updateDevice.
     */
    override fun updateEvriNorTicket(deviceWithUpdatedTicket: Device) {
        currentDevice = deviceWithUpdatedTicket
    }

    override fun storeDevice(
        device: Device,
        deviceSignatureKeyPair: SignatureKeyPair,
        userUniversalKeySet: UniversalKeySet,
        syncSymmetricKey: SymmetricAuthenticatedEncryptionKey
    ) {
        currentDevice = device
        currentDeviceKeyPair = deviceSignatureKeyPair
        currentUserUniversalKeySet = userUniversalKeySet
        currentSyncSymmetricKey = syncSymmetricKey
    }

    override suspend fun reset() {
        currentDevice = null
        currentDeviceKeyPair = null
        currentUserUniversalKeySet = null
        currentSyncSymmetricKey = null

    }

    override fun updateDevice(device: Device) {
        currentDevice = device
    }

    /**
     * Registration depends on currentDevice alone, so calling updateDevice on a fresh instance
     * marks it registered even though no keys are stored.
     */
    override fun isDeviceRegistered(): Boolean = currentDevice != null
}

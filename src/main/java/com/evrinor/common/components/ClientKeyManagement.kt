/*
 * Declares what a client key store must supply: signature key pairs for the device and the user,
 * the root public key, an asymmetric encryption key pair, the current Device, its UniversalKeySet
 * and a sync symmetric key. storeDevice takes the device and all its key material in one call.
 * updateDevice and updateEvriNorTicket each take a Device, reset is suspending, and
 * isDeviceRegistered reports registration.
 */
package com.evrinor.common.components

import com.evrinor.common.architecture.Component
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.UniversalKeySet
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionKeyPair
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionKey
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey

interface ClientKeyManagement : Component {

    /**
     * Every provider except provideRootPublicKey may return null, so callers must handle missing
     * key material.
     */
    fun provideDeviceKeyPair(): SignatureKeyPair?
    fun provideRootPublicKey(): SignaturePublicKey
    fun provideUserKeyPair(): SignatureKeyPair?
    fun provideAsymmetricEncryptionKeyPair(): AsymmetricAuthenticatedEncryptionKeyPair?
    fun provideCurrentDevice(): Device?
    fun provideUniversalKeySet(): UniversalKeySet?
    fun provideSyncSymmetricKey(): SymmetricAuthenticatedEncryptionKey?
    fun storeDevice(
        device: Device,
        deviceSignatureKeyPair: SignatureKeyPair,
        userUniversalKeySet: UniversalKeySet,
        syncSymmetricKey: SymmetricAuthenticatedEncryptionKey
    )
    suspend fun reset()
    fun updateDevice(device: Device)
    fun updateEvriNorTicket(deviceWithUpdatedTicket: Device)
    fun isDeviceRegistered(): Boolean
}

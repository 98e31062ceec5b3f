/*
 * Checks ClientKeyManagement as reached through the test DI. A stored device, with its key pair,
 * universal key set and sync key, survives a restart. A device altered to carry another device's
 * public key is refused. Updates may change only the name and ticket, and reset clears the
 * registration. Each test uses its own storage name, so their stores stay apart.
 */
package com.evrinor.common.client.components

import com.evrinor.common.client.clientTestDI
import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.common.test.commonTestDevice2KeyPair
import com.evrinor.common.test.commonTestDeviceKeyPair
import com.evrinor.common.test.commonTestUserDevice
import com.evrinor.common.test.commonTestUserDevice2
import com.evrinor.common.test.commonTestUserSyncSymmetricKey
import com.evrinor.common.test.commonTestUserUniversalKeySet
import kotlinx.coroutines.runBlocking
import org.kodein.di.direct
import org.kodein.di.instance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ClientKeyManagementImplTest {
    /**
     * Takes the component from the given DI, so a fresh DI over the same storage name acts as a
     * restart.
     */
    private fun keyManagement(di: org.kodein.di.DI) = di.direct.instance<ClientKeyManagement>()

    @Test
    fun aStoredDeviceAndItsKeysAreLoadedBackAfterARestart() = runBlocking {
        val di = clientTestDI("keystest")
        assertFalse(keyManagement(di).isDeviceRegistered())
        keyManagement(di).storeDevice(commonTestUserDevice, commonTestDeviceKeyPair, commonTestUserUniversalKeySet, commonTestUserSyncSymmetricKey)
        // Blocks until the store is written, so the second DI below reads from storage.
        di.direct.instance<EncryptionPersistor>().syncToStorageImmediately(blockUntilDone = true)

        val reloaded = keyManagement(clientTestDI("keystest"))
        assertTrue(reloaded.isDeviceRegistered())
        assertEquals(commonTestUserDevice, reloaded.provideCurrentDevice())
        assertEquals(commonTestDeviceKeyPair, reloaded.provideDeviceKeyPair())
        // The user key pair is the signature pair of the universal key set, and the asymmetric
        // encryption pair is its encryptionKeys.
        assertEquals(commonTestUserUniversalKeySet.signatureKeyPair, reloaded.provideUserKeyPair())
        assertEquals(commonTestUserUniversalKeySet.encryptionKeys, reloaded.provideAsymmetricEncryptionKeyPair())
        assertEquals(commonTestUserSyncSymmetricKey, reloaded.provideSyncSymmetricKey())
    }

    @Test
    fun onlyAValidDeviceIsStoredAndUpdatesMayChangeOnlyTicketAndName() = runBlocking {
        val keys = keyManagement(clientTestDI("keysrulestest"))
        // The copy carries the second device's public key while everything else is the first
        // device's. Storing it must fail and leave nothing registered.
        val foreignKeyDevice = commonTestUserDevice.copy(publicKey = commonTestDevice2KeyPair.publicKey)
        assertFailsWith<RuntimeException> {
            keys.storeDevice(foreignKeyDevice, commonTestDevice2KeyPair, commonTestUserUniversalKeySet, commonTestUserSyncSymmetricKey)
        }
        assertFalse(keys.isDeviceRegistered())

        keys.storeDevice(commonTestUserDevice, commonTestDeviceKeyPair, commonTestUserUniversalKeySet, commonTestUserSyncSymmetricKey)
        keys.updateEvriNorTicket(commonTestUserDevice.copy(name = "Renamed"))
        assertEquals("Renamed", keys.provideCurrentDevice()!!.name)
        // A different device cannot replace the stored one through either update method.
        assertFailsWith<RuntimeException> { keys.updateEvriNorTicket(commonTestUserDevice2) }
        assertFailsWith<RuntimeException> { keys.updateDevice(commonTestUserDevice2) }

        keys.reset()
        assertFalse(keys.isDeviceRegistered())
    }
}

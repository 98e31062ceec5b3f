/*
 * Sets system properties that name the environment and two server addresses. Checks the selected
 * environment, the address each provider reports and the root signature key.
 */
package com.evrinor.common.deployment

import com.evrinor.common.test.testRootUniversalKeySet
import kotlin.test.Test
import kotlin.test.assertEquals

class SettingsTest {
    @Test
    fun settingsSelectTheEnvironmentAndItsAddresses() {
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("settings-home").toString())
        System.setProperty("evrinor.environment", "test")
        System.setProperty("evrinor.identityAddress", "http://127.0.0.1:18000")
        System.setProperty("evrinor.mementoAddress", "http://127.0.0.1:18001")

        assertEquals(DeploymentEnvironment.TEST, selectedEnvironment)
        assertEquals("http://127.0.0.1:18000", IdentityServerAddressProviderImpl().identityServerAddress)
        assertEquals("http://127.0.0.1:18001", MementoServerAddressProviderImpl().mementoServerAddress)
        // No payments address is set, so the provider gives an empty string.
        assertEquals("", PaymentsServerAddressProviderImpl().paymentsServerAddress)
        // In TEST the root key is the one from the test root key set.
        assertEquals(testRootUniversalKeySet.signatureKeyPair.publicKey, getRootSignaturePublicKey())
        // A named environment's address comes from AlternateServerAddress whatever environment is
        // selected.
        assertEquals(AlternateServerAddress.Staging.identity, getIdentityServerAddressBasedOnEnvironment(DeploymentEnvironment.STAGING))
    }
}

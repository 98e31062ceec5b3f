/*
 * Checks that setting an access code re-encrypts the persisted store so only a DI built with that
 * code can read it. Also checks that the unlock-screen mechanism still asks for the code on the
 * next start.
 */
package com.evrinor.common.client.components

import com.evrinor.common.client.clientTestDI
import com.evrinor.common.components.EncryptionPersistor
import kotlinx.coroutines.runBlocking
import org.kodein.di.direct
import org.kodein.di.instance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue

class AppLockTest {
    @Test
    fun anUnlockCodeRekeysTheStoreAndOnlyTheRightCodeOpensIt() = runBlocking {
        val di = clientTestDI(null)
        val persistor = di.direct.instance<EncryptionPersistor>()
        persistor.storeStringValue("secret", "kept under the code")
        // Synced first so the value is on disk before the code rekeys the store.
        persistor.syncToStorageImmediately(blockUntilDone = true)
        di.direct.instance<AppLockManager>().setNewAccessCode("2468")

        // A wrong code fails with the message "Wrong unlock code", and no code fails as well. Only
        // the right code reads the value back.
        assertEquals("Wrong unlock code", assertFails { clientTestDI(null, "1357").direct.instance<EncryptionPersistor>() }.message)
        assertFails { clientTestDI(null).direct.instance<EncryptionPersistor>() }
        val unlocked = clientTestDI(null, "2468").direct.instance<EncryptionPersistor>()
        assertEquals("kept under the code", unlocked.getStringValue("secret"))

        // The next start still asks for the code before it builds the DI.
        assertTrue(AppUnlockCodeMechanism.shouldShowUnlockScreenFlow().value)
        AppUnlockCodeMechanism.provideUnlockCode("2468")
        assertEquals("2468", AppUnlockCodeMechanism.blockUntilCodeIsProvided())
    }
}

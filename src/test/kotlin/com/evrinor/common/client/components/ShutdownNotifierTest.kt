/*
 * Checks that a potential shutdown calls every registered listener and writes values not yet
 * synced, so a fresh DI over the same storage can read them.
 */
package com.evrinor.common.client.components

import com.evrinor.common.client.clientTestDI
import com.evrinor.common.components.EncryptionPersistor
import kotlinx.coroutines.runBlocking
import org.kodein.di.direct
import org.kodein.di.instance
import kotlin.test.Test
import kotlin.test.assertEquals

class ShutdownNotifierTest {
    @Test
    fun aShutdownReachesEveryListenerAndTheUnsyncedValuesAreWritten() = runBlocking {
        val di = clientTestDI("shutdowntest")
        val persistor = di.direct.instance<EncryptionPersistor>()
        persistor.storeStringValue("unsaved", "written at shutdown")
        val notifier = di.direct.instance<ShutdownNotifier>()
        val reached = mutableListOf<Int>()
        // No sync is called, so the value can reach storage only through the shutdown.
        repeat(3) { listener -> notifier.listenForShutdown { reached += listener } }

        notifier.potentialShutdown("test")
        // Sorted, so the check does not depend on the order in which listeners run.
        assertEquals(listOf(0, 1, 2), reached.sorted())
        assertEquals("written at shutdown", clientTestDI("shutdowntest").direct.instance<EncryptionPersistor>().getStringValue("unsaved"))
    }
}

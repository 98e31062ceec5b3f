/*
 * Tests how launchUseCaseAndHandleExceptions turns each kind of use-case failure into a state
 * change in WorkSubMachine. Failures that carry an operation id complete that operation as
 * FAILURE, with a localized message. Throttling becomes an ad hoc notification. Device-removed and
 * serialization failures come back as ResetDevice and SerializationFailure actions, which
 * WorkSubMachine records by class name in seen.
 */
package com.evrinor.common.statemachine

import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.localization.LocalizedStringProvider
import com.evrinor.common.localization.initializeLocalization
import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.generated.localization.evrinor_common.EvrinorCommonLocalizationRegistry
import com.evrinor.utils.locale.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class UseCaseFailuresTest {
    @Test
    fun failuresOfAUseCaseBecomeTheMatchingActions() = runBlocking {
        // The registry has to be installed before the machine runs, because the failure messages
        // are read from EvriNorStrings in the en_US locale.
        initializeLocalization(object : LocalizedStringProvider() {
            init { addRegistry(EvrinorCommonLocalizationRegistry) }
        }, Locale("en_US"))
        val (portal, _) = startMachine { registerSubMachine(WorkSubMachine(this)) }
        // When handleAction gets an id, it also starts that operation as WORK, so the failure has
        // a running operation to complete.
        portal.send(RunFailingUseCase(1u, CommonClientException.NetworkException("offline").toUseCaseUnionException()))
        portal.send(RunFailingUseCase(2u, CommonServerException.GeneralServerException("500").toUseCaseUnionException()))
        // With a null id there is no operation to complete, so the outcome has to arrive as a
        // notification or as a follow-up action.
        portal.send(RunFailingUseCase(null, CommonServerException.ServerThrottling.toUseCaseUnionException()))
        portal.send(RunFailingUseCase(null, CommonServerException.DeviceRemovedBannedOrNeverExisted().toUseCaseUnionException()))
        portal.send(RunFailingUseCase(null, EvriNorSerializationException()))

        // The use cases fail asynchronously, so the test waits for all outcomes together: two
        // recorded action names, two completed operations and at least one notification.
        val state = portal.awaitWork { it.seen.size == 2 && it.operations.completedOperationsMap.size == 2 && it.operations.adHocNotifications.isNotEmpty() }
        val completed = state.operations.completedOperationsMap
        assertEquals(Triple(WorkOperation.WORK, OperationStatus.FAILURE, EvriNorStrings.commonExceptionStrings.checkNetwork), completed[1u])
        assertEquals(Triple(WorkOperation.WORK, OperationStatus.FAILURE, EvriNorStrings.commonExceptionStrings.serverFailure), completed[2u])
        // Throttling is the only failure here that yields an ad hoc notification.
        assertEquals(listOf("Servers are busy"), state.operations.adHocNotifications.values.map { it.first })
        assertEquals(setOf("ResetDevice", "SerializationFailure"), state.seen.toSet())
    }
}

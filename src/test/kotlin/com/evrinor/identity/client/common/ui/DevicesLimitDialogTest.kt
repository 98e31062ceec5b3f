/*
 * Tests the device-limit dialog from createDeviceSubscriptionLimitDialog without a state machine,
 * collecting its actions in a local list. The initializer sets up crypto with the common
 * serializers and loads the common, identity and memento localization registries under en_US, so
 * the dialog's texts match the asserted English strings. The test builds three devices of one user
 * and a running Free subscription. It then checks that the dialog refuses to act until enough
 * devices are unchecked, and that it finally sends one RemoveDevice per unchecked device.
 */
package com.evrinor.identity.client.common.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.StateMachineCommunicator
import com.evrinor.common.client.compose.StateMachineCommunicatorLocal
import com.evrinor.common.client.compose.barlowFontFamily
import com.evrinor.common.localization.LocalizedStringProvider
import com.evrinor.common.localization.initializeLocalization
import com.evrinor.common.model.user.PrivilegedUserId
import com.evrinor.common.serialization.evrinorCommonSerializersModule
import com.evrinor.common.statemachine.Action
import com.evrinor.common.test.commonTestUserDevice
import com.evrinor.common.test.commonTestUserUserId
import com.evrinor.common.test.testDeviceId
import com.evrinor.crypto.ppe.CryptoInitializer
import com.evrinor.generated.localization.evrinor_common.EvrinorCommonLocalizationRegistry
import com.evrinor.generated.localization.identity_common.IdentityCommonLocalizationRegistry
import com.evrinor.generated.localization.memento_common.MementoCommonLocalizationRegistry
import com.evrinor.identity.client.common.statemachine.RemoveDevice
import com.evrinor.payments.model.AdminMerchantSubscriptionCustomData
import com.evrinor.payments.model.EvriNorSubscription
import com.evrinor.payments.model.MementoSubscriptionsProducts
import com.evrinor.payments.model.MerchantOfRecord
import com.evrinor.payments.model.SubscriptionState
import com.evrinor.utils.locale.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

@OptIn(ExperimentalTestApi::class)
class DevicesLimitDialogTest {
    /**
     * Crypto and localization must be ready before setContent draws the dialog, because the
     * asserted texts come from these registries.
     */
    init {
        CryptoInitializer.initialize(Json { serializersModule = evrinorCommonSerializersModule })
        initializeLocalization(object : LocalizedStringProvider() {
            init {
                addRegistry(EvrinorCommonLocalizationRegistry)
                addRegistry(IdentityCommonLocalizationRegistry)
                addRegistry(MementoCommonLocalizationRegistry)
            }
        }, Locale("en_US"))
    }

    @Test
    fun theDevicesLeftUncheckedAreRemovedOnceEnoughAreUnchecked() = runComposeUiTest {
        // Copies of the common test device get ids 0, 1 and 2 for the same user and the names
        // Laptop, Phone and Tablet, so each RemoveDevice names a distinct device.
        val devices = listOf("Laptop", "Phone", "Tablet").mapIndexed { i, name ->
            commonTestUserDevice.copy(deviceId = testDeviceId(commonTestUserUserId, i.toUInt()), name = name)
        }
        val free = MementoSubscriptionsProducts.Version1.FREE.product
        // Uses the Free product in both product positions, the admin merchant, RUNNING state and
        // the DISTANT_PAST and DISTANT_FUTURE instants.
        val subscription = EvriNorSubscription(
            commonTestUserUserId, "s", free, free, MerchantOfRecord.ADMIN, "s", AdminMerchantSubscriptionCustomData(PrivilegedUserId.SYSTEM),
            SubscriptionState.RUNNING, Instant.DISTANT_PAST, Instant.DISTANT_FUTURE
        )
        // Actions stop here and never reach a state machine.
        val sent = mutableListOf<Action>()
        setContent {
            EvriNorTextStyles.evrinorFont = barlowFontFamily()
            CompositionLocalProvider(StateMachineCommunicatorLocal provides StateMachineCommunicator { sent += it }) {
                // Limit 1u, the devices keyed by name, Laptop as the current device; the call
                // returns a composable that is invoked at once.
                createDeviceSubscriptionLimitDialog(1u, devices.associateBy { it.name }, devices[0], subscription)()
            }
        }
        // Three devices with a limit of 1 leave 3 - 1 = 2 to uncheck, as the text states.
        onNodeWithText("Your Free subscription allows 1 devices. Uncheck 2 of them to remove them from your account.").assertExists()
        // The current device cannot be unchecked; one other device is not enough.
        onNodeWithText("Laptop").performClick()
        onNodeWithText("Phone").performClick()
        // With only Phone unchecked the count is 1 of 2, so the dialog shows the hint and sends
        // nothing.
        onNodeWithText("Remove unchecked devices").performClick()
        onNodeWithText("Please uncheck at least 2 devices.").assertExists()
        assertEquals(emptyList(), sent)

        // Unchecking Tablet brings the count to 2, which lets removal go ahead.
        onNodeWithText("Tablet").performClick()
        onNodeWithText("Remove unchecked devices").performClick()
        // waitForIdle lets the click's effects settle before sent is read.
        waitForIdle()
        // Laptop stays because it is current, and the two unchecked devices are removed in list
        // order.
        assertEquals(listOf<Action>(RemoveDevice(devices[1].deviceId), RemoveDevice(devices[2].deviceId)), sent)
    }
}

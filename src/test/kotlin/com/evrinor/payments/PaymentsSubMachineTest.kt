package com.evrinor.payments

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.payments.client.common.statemachine.GetAvailableSubscriptions
import com.evrinor.payments.client.common.statemachine.UserRedirectedToCheckout
import com.evrinor.payments.client.common.statemachine.UserRequestedCheckoutUrl
import com.evrinor.payments.client.common.statemachine.UserRequestedManageSubscription
import com.evrinor.payments.client.common.statemachine.UserRequestedUpdateSubscription
import com.evrinor.payments.lemon_squeezy.LemonSqueezySubscriptionOffer
import com.evrinor.payments.lemon_squeezy.LemonSqueezySubscriptionRequest
import com.evrinor.payments.model.LemonSqueezyMerchantSubscriptionCustomData
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder

/**
 * One registered user's app, its payments sub-machine against the billing stand-in; the tests run in
 * order on it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class PaymentsSubMachineTest {
    companion object {
        /**
         * What would end the program: Main.kt turns an uncaught exception into the crash window.
         */
        private val uncaught: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())

        private lateinit var userId: EvriNorUserId

        private val client: PaymentsTestClient by lazy {
            Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught.add(error) }
            runBlocking { PaymentsTestClient.start("laptop").apply { userId = register("pat@example.com") } }
        }
    }

    @Test
    @Order(1)
    fun thePlansAreListed() = runBlocking {
        client.send(GetAvailableSubscriptions)
        val offers = client.await { it.subscriptionOffers != null }.subscriptionOffers
        assertEquals(
            listOf(
                LemonSqueezySubscriptionOffer("Default", "123221"),
                LemonSqueezySubscriptionOffer("Personal", "123219"),
                LemonSqueezySubscriptionOffer("Professional", "123220"),
            ),
            offers
        )
    }

    @Test
    @Order(2)
    fun aCheckoutPutsItsPageInTheStateUntilTheUserIsRedirected() = runBlocking {
        client.send(UserRequestedCheckoutUrl(LemonSqueezySubscriptionRequest("123219")))
        val url = client.await { it.redirectUrl != null }.redirectUrl!!
        assertTrue(url.startsWith("${standInServer.address}/billing/checkout/123219?user="), url)
        val page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())
        assertEquals(200, page.statusCode())
        assertTrue(page.body().contains("Personal"))

        client.send(UserRedirectedToCheckout)
        assertNull(client.await { it.redirectUrl == null }.redirectUrl)
    }

    @Test
    @Order(3)
    fun aRefusedCheckoutLeavesTheStateUsable() = runBlocking {
        client.send(UserRequestedCheckoutUrl(LemonSqueezySubscriptionRequest("999999")))
        client.send(UserRequestedCheckoutUrl(LemonSqueezySubscriptionRequest("123220")))
        val url = client.await { it.redirectUrl != null }.redirectUrl!!
        assertTrue(url.contains("/billing/checkout/123220?"), url)
        assertEquals(emptyList(), uncaught.toList())
        client.send(UserRedirectedToCheckout)
        client.await { it.redirectUrl == null }
        Unit
    }

    @Test
    @Order(4)
    fun manageAndUpdateOpenThePagesOfTheSubscriptionsMerchantData() = runBlocking {
        client
        val merchantData = standInServer.billing.subscribe(userId, "123219").merchantCustomData as LemonSqueezyMerchantSubscriptionCustomData
        client.send(UserRequestedManageSubscription(merchantData.manageSubscriptionUrl))
        assertEquals(merchantData.manageSubscriptionUrl, client.await { it.redirectUrl != null }.redirectUrl)
        client.send(UserRedirectedToCheckout)
        client.await { it.redirectUrl == null }
        client.send(UserRequestedUpdateSubscription(merchantData.updateSubscriptionUrl))
        assertEquals(merchantData.updateSubscriptionUrl, client.await { it.redirectUrl != null }.redirectUrl)
    }

    @Test
    @Order(5)
    fun resetDeviceClearsThePaymentState() = runBlocking {
        client.await { it.subscriptionOffers != null && it.redirectUrl != null }
        client.send(ResetDevice)
        val state = client.await { it.subscriptionOffers == null }
        assertNull(state.redirectUrl)
        assertNull(state.runningSubscriptions)
    }
}

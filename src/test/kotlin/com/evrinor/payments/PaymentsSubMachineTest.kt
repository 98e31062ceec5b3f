/*
 * Drives the payments sub-machine of one MementoTestClient through ordered tests, each starting
 * from the state the previous one left behind. The tests list the plans, get and consume a
 * checkout redirect URL, send a product id that is not offered, open the manage and update pages
 * from a subscription's merchant data, and finally clear everything with ResetDevice. Actions go
 * in with client.send. Here client.payments and client.memento each take a condition on the state,
 * and the tests read fields of the state they return. Uncaught exceptions from any thread are
 * collected in a list, so a test can require that none occurred.
 */
package com.evrinor.payments

import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.memento.client.common.MementoTestClient
import com.evrinor.memento.client.common.statemachine.memento_user.RetrieveMementoUser
import com.evrinor.payments.client.common.statemachine.GetAvailableSubscriptions
import com.evrinor.payments.client.common.statemachine.UserRedirectedToCheckout
import com.evrinor.payments.client.common.statemachine.UserRequestedCheckoutUrl
import com.evrinor.payments.client.common.statemachine.UserRequestedManageSubscription
import com.evrinor.payments.client.common.statemachine.UserRequestedUpdateSubscription
import com.evrinor.payments.lemon_squeezy.LemonSqueezySubscriptionOffer
import com.evrinor.payments.lemon_squeezy.LemonSqueezySubscriptionRequest
import com.evrinor.payments.model.LemonSqueezyMerchantSubscriptionCustomData
import com.evrinor.payments.model.MementoSubscriptionsProducts
import com.evrinor.payments.model.MerchantOfRecord
import com.evrinor.stubs.standInServer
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
 * One registered user's app with the sub-machines the program registers; its payments sub-machine
 * against the billing stand-in. The tests run in order on it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class PaymentsSubMachineTest {
    companion object {
        /**
         * What would end the program: Main.kt turns an uncaught exception into the crash window.
         */
        private val uncaught: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())

        private val client: MementoTestClient by lazy {
            // The handler is set before the client starts, so it also covers threads that the
            // client creates. It applies to every thread in the test JVM that has no handler of
            // its own.
            Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught.add(error) }
            runBlocking {
                MementoTestClient.start("laptop").apply {
                    register("pat@example.com")
                    // Waiting for mementoUser means registration has finished before any test
                    // sends a payments action.
                    memento { it.mementoUser != null }
                }
            }
        }
    }

    @Test
    @Order(1)
    fun thePlansAreListed() = runBlocking {
        // The offers stay in the state after this test; test 5 waits on them.
        client.send(GetAvailableSubscriptions)
        val offers = client.payments { it.subscriptionOffers != null }.subscriptionOffers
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
        val url = client.payments { it.redirectUrl != null }.redirectUrl!!
        // The URL holds the product id in its path and the user as a query parameter. Fetching it
        // checks that the server answers with a page naming the plan.
        assertTrue(url.startsWith("${standInServer.address}/billing/checkout/123219?user="), url)
        val page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())
        assertEquals(200, page.statusCode())
        assertTrue(page.body().contains("Personal"))

        // UserRedirectedToCheckout sets redirectUrl back to null, so a later wait on redirectUrl
        // != null can only be met by a new URL.
        client.send(UserRedirectedToCheckout)
        assertNull(client.payments { it.redirectUrl == null }.redirectUrl)
    }

    @Test
    @Order(3)
    fun aRefusedCheckoutLeavesTheStateUsable() = runBlocking {
        // 999999 is not among the listed offers. The valid request sent right after must still
        // yield its URL, and the uncaught list must stay empty.
        client.send(UserRequestedCheckoutUrl(LemonSqueezySubscriptionRequest("999999")))
        client.send(UserRequestedCheckoutUrl(LemonSqueezySubscriptionRequest("123220")))
        val url = client.payments { it.redirectUrl != null }.redirectUrl!!
        assertTrue(url.contains("/billing/checkout/123220?"), url)
        assertEquals(emptyList(), uncaught.toList())
        client.send(UserRedirectedToCheckout)
        client.payments { it.redirectUrl == null }
        // The block ends with Unit so the method returns void, because JUnit Jupiter does not run
        // test methods that return a value.
        Unit
    }

    @Test
    @Order(4)
    fun manageAndUpdateOpenThePagesOfTheSubscriptionsMerchantData() = runBlocking {
        // The subscription is created on the server for the user's identityUserId.
        // RetrieveMementoUser then has the client reload the user, so the subscription shows up in
        // the memento state.
        val userId = client.memento { it.mementoUser != null }.mementoUser!!.identityUserId
        standInServer.billing.subscribe(userId, "123219")
        client.send(RetrieveMementoUser)
        val subscription = client.memento { it.mementoUser!!.subscription!!.merchantOfRecord == MerchantOfRecord.LEMON_SQUEEZY }
            .mementoUser!!.subscription!!
        assertEquals(MementoSubscriptionsProducts.Version1.PERSONAL.product, subscription.product)
        val merchantData = subscription.merchantCustomData as LemonSqueezyMerchantSubscriptionCustomData

        client.send(UserRequestedManageSubscription(merchantData.manageSubscriptionUrl))
        assertEquals(merchantData.manageSubscriptionUrl, client.payments { it.redirectUrl != null }.redirectUrl)
        // The same action that consumes a checkout URL also clears a manage-subscription redirect.
        client.send(UserRedirectedToCheckout)
        client.payments { it.redirectUrl == null }
        // This update redirect is deliberately not consumed; test 5 waits for it.
        client.send(UserRequestedUpdateSubscription(merchantData.updateSubscriptionUrl))
        assertEquals(merchantData.updateSubscriptionUrl, client.payments { it.redirectUrl != null }.redirectUrl)
    }

    @Test
    @Order(5)
    fun resetDeviceClearsThePaymentState() = runBlocking {
        // The reset only proves something if there is state to clear, so this waits until the
        // offers from test 1 and the redirect from test 4 are both present.
        client.payments { it.subscriptionOffers != null && it.redirectUrl != null }
        client.send(ResetDevice)
        val state = client.payments { it.subscriptionOffers == null }
        assertNull(state.redirectUrl)
        assertNull(state.runningSubscriptions)
    }
}

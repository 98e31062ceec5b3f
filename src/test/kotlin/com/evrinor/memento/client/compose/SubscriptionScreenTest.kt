/*
 * Drives the subscription management screen against a MementoTestClient that runs the real client
 * state machine. showPlans starts the client, registers a user, waits for the memento user to load
 * and then draws the screen from the client's live state. Every action the screen sends is
 * appended to sent before being forwarded to the client. Each test clicks a plan and waits for
 * UserRedirectedToCheckout, so the checkout request goes through the state machine from end to
 * end. The assertions then check which actions were sent, and in what order.
 */
package com.evrinor.memento.client.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.performScrollTo
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.StateMachineCommunicator
import com.evrinor.common.client.compose.StateMachineCommunicatorLocal
import com.evrinor.common.client.compose.barlowFontFamily
import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.SuperState
import com.evrinor.memento.client.common.MementoTestClient
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserState
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserSubMachine
import com.evrinor.memento.client.compose.screens.payments.SubscriptionManagement
import com.evrinor.payments.client.common.statemachine.GetAvailableSubscriptions
import com.evrinor.payments.client.common.statemachine.GetRunningSubscriptions
import com.evrinor.payments.client.common.statemachine.PaymentsSubMachine
import com.evrinor.payments.client.common.statemachine.UserRedirectedToCheckout
import com.evrinor.payments.client.common.statemachine.UserRequestedCheckoutUrl
import com.evrinor.payments.lemon_squeezy.LemonSqueezySubscriptionRequest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * The subscription screen drawn from a registered free user's payments and memento-user states,
 * its actions going to the client's state machine.
 */
@OptIn(ExperimentalTestApi::class)
class SubscriptionScreenTest {
    /**
     * The communicator appends from the composition while waitUntil polls and the assertions read,
     * so a copy-on-write list keeps these reads consistent; JUnit's default lifecycle gives each
     * test a fresh instance and therefore an empty list.
     */
    private val sent = CopyOnWriteArrayList<Action>()

    // A desktop with no browser (no display at all), where a page's address is printed.
    init { System.setProperty("java.awt.headless", "true") }

    @Test
    fun theScreenListsThePlansAndAFreeUsersChoiceOpensItsCheckoutOnADesktopWithNoBrowser() = runComposeUiTest {
        // The real memento-user state is passed through, so the screen sees the freshly registered
        // user exactly as the client holds it.
        showPlans("subscriptionscreen") { MementoUserSubMachine.getMementoUserState(it) }
        onNodeWithText("Default").assertDoesNotExist()
        // The plans sit in a scrolling column, so the node is scrolled into view before it is
        // clicked.
        onNodeWithText("Personal").performScrollTo().performClick()
        // The redirect comes back only after the client has produced the checkout URL, so it is
        // polled for rather than expected right after the click.
        waitUntil(timeoutMillis = 30_000) { UserRedirectedToCheckout in sent }
        // Drawing the screen sends the two subscription queries first; only the click then sends
        // the checkout request for the chosen plan, followed by the redirect, so this exact list
        // also fixes that order.
        assertEquals(
            listOf<Action>(GetAvailableSubscriptions, GetRunningSubscriptions, UserRequestedCheckoutUrl(LemonSqueezySubscriptionRequest("123219")), UserRedirectedToCheckout),
            sent
        )
    }

    @Test
    fun aPlanChosenWhileTheMementoUserIsNotLoadedYetOpensItsCheckout() = runComposeUiTest {
        // Whatever the client actually holds, the screen is given an empty MementoUserState, so
        // the click must lead to a checkout without any memento-user data.
        showPlans("subscriptionnouser") { MementoUserState() }
        onNodeWithText("Professional").performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) { UserRedirectedToCheckout in sent }
        // Only the action just before the final redirect is compared, which leaves out whatever
        // the screen sent when it was first drawn.
        assertEquals(UserRequestedCheckoutUrl(LemonSqueezySubscriptionRequest("123220")), sent[sent.size - 2])
    }

    private fun ComposeUiTest.showPlans(name: String, mementoUserState: (SuperState) -> MementoUserState) {
        val client = runBlocking { MementoTestClient.start(name).apply { register("$name@example.com"); memento { it.mementoUser != null } } }
        setContent {
            EvriNorTextStyles.evrinorFont = barlowFontFamily()
            // remember keeps one flow across recompositions, and using currentState as the initial
            // value gives the first frame the present state instead of waiting for an emission.
            val appState = remember { client.portal.stateFlow() }.collectAsState(client.portal.currentState())
            CompositionLocalProvider(StateMachineCommunicatorLocal provides StateMachineCommunicator {
                sent += it
                // runBlocking holds the UI thread until client.send returns, so each action is
                // handed over before the next event is processed.
                runBlocking { client.send(it) }
            }) {
                // Stacked in a scrolling column, as the account management screen holds it.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Reading appState.value here subscribes this content to the flow, so each new
                    // app state recomposes the screen with freshly built payment and memento-user
                    // states.
                    SubscriptionManagement(
                        mutableStateOf(PaymentsSubMachine.getPaymentState(appState.value)),
                        mutableStateOf(mementoUserState(appState.value))
                    )
                }
            }
        }
        // Returns only once a Professional node exists, meaning the plans have been drawn; both
        // tests click a plan only after this.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Professional")).fetchSemanticsNodes().isNotEmpty() }
    }
}

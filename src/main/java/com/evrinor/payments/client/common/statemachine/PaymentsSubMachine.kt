/*
 * Turns payment actions into new PaymentState values inside a larger state machine, and exposes
 * helpers to read that state back out. Request actions start billingManager work through
 * launchInSubMachineScope and return the state unchanged. The work's outcome comes back through
 * superMachine.process as a success or failure action, and only that follow-up action changes the
 * state. ResetDevice returns a fresh, empty state, and the companion reads the state from a super
 * state under the key identifier.
 */
package com.evrinor.payments.client.common.statemachine

import com.evrinor.common.statemachine.Action
import com.evrinor.common.statemachine.Excuse
import com.evrinor.common.statemachine.FlowExtractorDelegateProvider
import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.State
import com.evrinor.common.statemachine.StateExtractorDelegateProvider
import com.evrinor.common.statemachine.StateMachine
import com.evrinor.common.statemachine.StateMachineFlowExtractorDelegateProvider
import com.evrinor.common.statemachine.SubMachine
import com.evrinor.common.statemachine.SuperState
import com.evrinor.payments.BillingManager
import com.evrinor.payments.RunningSubscription
import com.evrinor.payments.SubscriptionOffer
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * Binds one PaymentsSubMachine per DI container, built from the container's BillingManager and
 * StateMachine instances.
 */
internal fun DI.MainBuilder.paymentsSubMachine() { bind {
        singleton {
            PaymentsSubMachine(
                instance<BillingManager<SubscriptionOffer, RunningSubscription>>(),
                instance<StateMachine>()
            )
        }
    }
}

class PaymentsSubMachine(
    private val billingManager: BillingManager<SubscriptionOffer, RunningSubscription>,
    superMachine: StateMachine,
    initialState: PaymentState = PaymentState()
) : SubMachine<PaymentState>(initialState, superMachine) {
    /**
     * handleAction has branches for exactly these two types; every PaymentAction subtype goes on
     * to handlePaymentAction.
     */
    override val listeningForActionTypes: List<KClass<*>> = listOf(PaymentAction::class, ResetDevice::class)


    /**
     * Registers PaymentState as a polymorphic State subclass so it can be encoded where a State is
     * expected; since all its fields are transient, the encoded form carries no subscription data.
     */
    override fun provideStateSerializersModule(): SerializersModule = SerializersModule {
        polymorphic(State::class) {
            subclass(PaymentState::class, PaymentState.serializer())
        }
    }


    override suspend fun handleAction(
        superstate: SuperState,
        substate: PaymentState,
        action: Action
    ): PaymentState {
        return when (action) {
            is PaymentAction -> {
                handlePaymentAction(superstate, substate, action)
            }

            is ResetDevice -> {
                // Drops subscriptions, offers and any redirect url by starting over from the
                // default nulls.
                PaymentState()
            }

            else -> {
                // Reached by any action that is neither a PaymentAction nor ResetDevice.
                throw RuntimeException("Not handling action $action")
            }
        }
    }

    /**
     * Every branch returns and the when has no else, so it must cover each PaymentAction case to
     * compile; a new subtype needs a branch here. Success actions copy their payload into the
     * state, and failure actions leave it as it was.
     */
    private fun handlePaymentAction(
        superstate: SuperState,
        substate: PaymentState,
        action: PaymentAction
    ): PaymentState {
        when (action) {
            is GetAvailableSubscriptionsFailure -> {
                return substate
            }

            is GetAvailableSubscriptionsSuccess -> {
                return substate.copy(
                    subscriptionOffers = action.offers
                )
            }

            is GetRunningSubscriptionsFailure -> {
                return substate
            }

            is GetRunningSubscriptionsSuccess -> {
                return substate.copy(
                    runningSubscriptions = action.subscriptions
                )
            }

            is UserRequestedCheckoutUrl -> {
                // The returned url is not put into state here; it arrives through
                // UserRequestedCheckoutUrlSuccess, whose branch below sets redirectUrl.
                launchInSubMachineScope {
                    try {
                        val redirectUrl = billingManager.redirectToCheckout(action.selectedOffer.variantId)
                        superMachine.process(
                            UserRequestedCheckoutUrlSuccess(
                                redirectUrl
                            )
                        )
                    } catch (e: Exception) {
                        // No url lands; the user may pick a plan again.
                        logger.error("Checkout url failed: ${e.message}")
                    }
                }
                return substate
            }

            is UserRequestedCheckoutUrlSuccess -> {
                return substate.copy(
                    redirectUrl = action.url
                )
            }

            // Matched by equality because it is an object; it sets redirectUrl back to null, the
            // same field that the checkout, manage and update branches fill.
            UserRedirectedToCheckout -> return substate.copy(
                redirectUrl = null
            )

            is UserRequestedManageSubscription -> {
                return substate.copy(
                    redirectUrl = action.url
                )
            }

            is UserRequestedUpdateSubscription -> {
                return substate.copy(
                    redirectUrl = action.url
                )
            }

            // Earlier offers stay in state until GetAvailableSubscriptionsSuccess replaces them; a
            // failure leaves them as they were.
            GetAvailableSubscriptions -> {
                launchInSubMachineScope {
                    logger.debug("Requesting offers")
                    try {
                        val offers = billingManager.getAvailableSubscriptions()
                        superMachine.process(
                            GetAvailableSubscriptionsSuccess(
                                offers
                            )
                        )
                    } catch (e: Exception) {
                        // The failure message falls back to "Failed" when the exception has none,
                        // as in the running-subscriptions branch.
                        superMachine.process(GetAvailableSubscriptionsFailure(e.message ?: "Failed"))
                    }
                }
                return substate
            }

            is UserRequestedSubscription -> {
                // Whatever subscribeTo returns is dropped, and both the success and the failure
                // follow-ups leave the state unchanged.
                launchInSubMachineScope {
                    try {
                        billingManager.subscribeTo(action.selectedOffer)
                        superMachine.process(
                            UserRequestedSubscriptionSuccess("Success")
                        )
                    } catch (e: Exception) {
                        superMachine.process(UserRequestedSubscriptionFailure())
                    }
                }
                return substate
            }

            is UserRequestedSubscriptionFailure -> {
                return substate
            }

            is UserRequestedSubscriptionSuccess -> {
                return substate
            }

            // This follows the same pattern as GetAvailableSubscriptions: the list lands in
            // runningSubscriptions only through GetRunningSubscriptionsSuccess.
            GetRunningSubscriptions -> {
                launchInSubMachineScope {
                    try {
                        val runningSubscriptions = billingManager.getRunningSubscriptions()
                        superMachine.process(
                            GetRunningSubscriptionsSuccess(
                                runningSubscriptions
                            )
                        )
                    } catch (e: Exception) {
                        superMachine.process(GetRunningSubscriptionsFailure(e.message ?: "Failed"))
                    }
                }
                return substate
            }
        }

    }

    /**
     * Returns no Excuse for any super state.
     */
    override fun askToDestroy(currentState: SuperState): List<Excuse> {
        return listOf()
    }

    companion object {
        /**
         * The key, "PaymentState", that the extractors below look up in submachineStates.
         */
        private val identifier = PaymentState::class.simpleName ?: throw RuntimeException("Anonymous class")


        /**
         * Checks the key once against currentState when the lambda runs, then maps each
         * stateChangeFlow emission without a check, so a later missing entry fails at the cast
         * rather than with this message.
         */
        val StateMachine.paymentStateFlow: Flow<PaymentState> by StateMachineFlowExtractorDelegateProvider(identifier) {
            if (it.currentState().submachineStates.containsKey(identifier)) {
                it.stateChangeFlow().map {
                    it.submachineStates[identifier] as PaymentState
                }
            } else {
                throw RuntimeException("$identifier state not found in super state.")
            }
        }

        /**
         * Reads the entry once from a single super state; a missing key throws with the identifier
         * in the message.
         */
        val SuperState.paymentState: PaymentState by StateExtractorDelegateProvider(identifier) {
            if (it.submachineStates.containsKey(identifier)) {
                it.submachineStates[identifier] as PaymentState
            } else {
                throw RuntimeException("$identifier state not found in super state.")
            }
        }

        /**
         * Unlike the StateMachine version, this checks the key on every emission, so a missing
         * entry ends the flow with an exception.
         */
        val Flow<SuperState>.paymentStateFlow: Flow<PaymentState> by FlowExtractorDelegateProvider(identifier) {
            it.map {
                if (it.submachineStates.containsKey(identifier)) {
                    it.submachineStates[identifier] as PaymentState
                } else {
                    throw RuntimeException("$identifier state not found in super state.")
                }
            }
        }

        // The JVM name differs from the getter of the paymentState extension above, which has the same signature.
        @JvmName("paymentStateOf")
        fun getPaymentState(superState: SuperState): PaymentState = superState.paymentState
    }


}

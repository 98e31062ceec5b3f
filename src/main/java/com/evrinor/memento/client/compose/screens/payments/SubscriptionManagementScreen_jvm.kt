/*
 * Renders the subscription part of the account screen for the Lemon Squeezy merchant.
 * SubscriptionManagement reads the user's current subscription and shows one of three things: beta
 * thank-you text, a note sending the user to another merchant, or the plan list from
 * PaymentPlanLemonSqueezy. Users with no subscription always get the plan list.
 * PaymentPlanLemonSqueezy asks the state machine, through the communicator, for available and
 * running subscriptions, then redraws from PaymentState: a loading animation until offers arrive,
 * then plan cards and an optional manage button. Plan clicks send checkout, update or manage
 * actions, and once the state holds a redirect URL the page is opened and UserRedirectedToCheckout
 * is sent.
 */
package com.evrinor.memento.client.compose.screens.payments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.util.composeLogger
import com.evrinor.common.client.compose.util.oauth2.openInBrowser
import com.evrinor.memento.client.common.statemachine.memento_user.MementoUserState
import com.evrinor.memento.client.compose.ui.util.LoadingMementoAnimation
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.payments.client.common.statemachine.GetAvailableSubscriptions
import com.evrinor.payments.client.common.statemachine.GetRunningSubscriptions
import com.evrinor.payments.client.common.statemachine.PaymentState
import com.evrinor.payments.client.common.statemachine.UserRedirectedToCheckout
import com.evrinor.payments.client.common.statemachine.UserRequestedCheckoutUrl
import com.evrinor.payments.client.common.statemachine.UserRequestedManageSubscription
import com.evrinor.payments.client.common.statemachine.UserRequestedUpdateSubscription
import com.evrinor.payments.lemon_squeezy.LemonSqueezyRunningSubscription
import com.evrinor.payments.lemon_squeezy.LemonSqueezySubscriptionOffer
import com.evrinor.payments.lemon_squeezy.LemonSqueezySubscriptionRequest
import com.evrinor.payments.model.EvriNorSubscription
import com.evrinor.payments.model.LemonSqueezyMerchantSubscriptionCustomData
import com.evrinor.payments.model.MementoSubscriptionsProducts
import com.evrinor.payments.model.MerchantOfRecord

import java.net.URI
import java.util.Locale

/**
 * Chooses what to render from the user's current subscription. It reads mementoUserState.value, so
 * it recomposes when the user or their subscription changes.
 */
@Composable
fun SubscriptionManagement(paymentState: State<PaymentState>, mementoUserState: State<MementoUserState>) {
    val subscription = mementoUserState.value.mementoUser?.subscription
    if (subscription != null) {
        // A professional subscription whose end time equals BetaHelper.startOfFirstOfSeptember
        // gets only the three thank-you lines, with no plan list and no manage button.
        if (subscription.product == MementoSubscriptionsProducts.Version1.PROFESSIONAL.product && subscription.subscriptionEndTime == BetaHelper.startOfFirstOfSeptember) {
            Text(MementoStrings.accountManagementStrings.betaThanks,)
            Text(MementoStrings.accountManagementStrings.betaThanks2,)
            Text(MementoStrings.accountManagementStrings.betaThanks3,)
        } else {
            // The detour check runs before the offers check. If neither helper returns true, this
            // branch renders nothing.
            if (SubscriptionManagementHelpers.shouldShowDetour(
                    currentSubscription = subscription,
                    currentMerchant = MerchantOfRecord.LEMON_SQUEEZY
                )
            ) {
                Text(MementoStrings.accountManagementStrings.yourSubscription(subscription.product.productId))
                Text(MementoStrings.accountManagementStrings.pleaseManageIn(subscription.merchantOfRecord.toLocalizedName()))
            } else if (SubscriptionManagementHelpers.shouldShowOffers(subscription, MerchantOfRecord.LEMON_SQUEEZY)) {
                PaymentPlanLemonSqueezy(paymentState = paymentState, subscription)
            }
        }
    } else {
        // The subscription is null here, so the plan list treats the user as having none. Its
        // clicks then start a new checkout rather than updating an existing subscription.
        PaymentPlanLemonSqueezy(paymentState = paymentState, subscription)
    }
}


@Composable
fun PaymentPlanLemonSqueezy(paymentState: State<PaymentState>, subscription: EvriNorSubscription?) {

    // A suspended subscription always shows the suspended text. If it belongs to another merchant,
    // the function returns before any requests are sent. A Lemon Squeezy one falls through to the
    // normal plan list.
    if (subscription?.product == MementoSubscriptionsProducts.Version1.SUSPENDED.product) {
        Text(MementoStrings.accountManagementStrings.subscriptionSuspended)
        if (subscription.merchantOfRecord != MerchantOfRecord.LEMON_SQUEEZY) {
            Text(MementoStrings.accountManagementStrings.pleaseManageIn(subscription.merchantOfRecord.toLocalizedName()))
            return
        }
    }
    val processStateAction = communicator()
    // Matches either the FREE product constant or any product whose id is "FREE". A null
    // subscription gives false, but the click handlers below also check for null, so those users
    // still go to checkout.
    val isFree = subscription?.product == MementoSubscriptionsProducts.Version1.FREE.product || subscription?.product?.productId == "FREE"


    // With the key Unit, both requests are sent once, in this order, each time this composable
    // enters composition. They are not sent again on recomposition.
    LaunchedEffect(Unit) {
        processStateAction(GetAvailableSubscriptions)
        processStateAction(GetRunningSubscriptions)
    }


    // Open the checkout page once a redirect URL is available, as the cloud sign-in opens its page:
    // in the system browser, or its address printed where the desktop has none
    if (paymentState.value.redirectUrl != null) {
        // This effect runs once while the redirect branch stays in composition. If redirectUrl
        // goes back to null and later gets a new value, the branch re-enters and opens the new
        // URL. UserRedirectedToCheckout is sent only after the browser call returns.
        LaunchedEffect(Unit) {
            // The URI constructor throws URISyntaxException on a malformed address, and
            // UserRedirectedToCheckout is then not sent.
            openInBrowser(URI(paymentState.value.redirectUrl!!))
            processStateAction(UserRedirectedToCheckout)
        }
    }

    // A null list (not yet loaded) stays null. Any entry that is not the Lemon Squeezy type throws
    // ClassCastException during composition.
    val runningSubscriptionList: List<LemonSqueezyRunningSubscription>? =
        paymentState.value.runningSubscriptions?.map { it as LemonSqueezyRunningSubscription }
    val subscriptionOfferList: List<LemonSqueezySubscriptionOffer>? =
        paymentState.value.subscriptionOffers?.map { it as LemonSqueezySubscriptionOffer }


    // The title is always drawn, even while offers are still loading.
    Text(
        text = MementoStrings.accountManagementStrings.paymentPlans,
        modifier = Modifier.padding(bottom = 24.dp),
        color = EvriNorColors.Primary500.composeColor,
        style = EvriNorTextStyles.h4,
    )
    // A non-null list means the offers have loaded. An empty list still shows the free card, the
    // price note and the manage area.
    if (subscriptionOfferList != null) {
        // The free card is built locally and does not come from the offers. Its price is the
        // localized free string, lowercased with Locale.ROOT. For a free user or a user with no
        // subscription, clicking it does nothing.
        SubscriptionPlan(
            name = MementoStrings.accountManagementStrings.free,
            planOffer = MementoStrings.accountManagementStrings.freePlan,
            isCurrentSubscription = isFree,
            price = MementoStrings.accountManagementStrings.free.lowercase(Locale.ROOT),

            onClick = {
                if (!isFree && subscription != null) {
                    // Only reached for non-free users with a subscription. merchantCustomData must be
                    // LemonSqueezyMerchantSubscriptionCustomData, or the cast throws.
                    val manageSubscriptionUrl =
                        (subscription?.merchantCustomData as LemonSqueezyMerchantSubscriptionCustomData).manageSubscriptionUrl

                    processStateAction(UserRequestedManageSubscription(manageSubscriptionUrl))
                }
            }
        )
        // Offers are matched by name, ignoring case. Names starting with "default" are skipped. A
        // name containing both "personal" and "professional" gives two cards, and a name
        // containing neither gives none.
        subscriptionOfferList.forEach {
            if (it.name.startsWith("default", true)) {
                return@forEach
            }
            if (it.name.contains("personal", true)) {
                // Logs the whole current subscription at debug level on every composition of a
                // personal offer.
                composeLogger.debug("mysub " + subscription)
                // The current-plan mark compares the user's product with PERSONAL, not with the
                // offer. The shown price comes from the localized strings, not from the offer.
                SubscriptionPlan(
                    name = it.name,
                    planOffer = MementoStrings.accountManagementStrings.personalPlan,
                    isCurrentSubscription = (subscription?.product == MementoSubscriptionsProducts.Version1.PERSONAL.product),
                    price = MementoStrings.accountManagementStrings.personalPrice,

                    onClick = {
                        if (isFree || subscription == null) {
                            // Free users and users without a subscription start a new checkout
                            // for the offer's variant. Everyone
                            // else changes plans through the update URL of their existing
                            // subscription.
                            val subscriptionRequest = LemonSqueezySubscriptionRequest(it.variantId)

                            processStateAction(UserRequestedCheckoutUrl(subscriptionRequest))
                        } else {
                            val updateSubscriptionUrl =
                                (subscription?.merchantCustomData as LemonSqueezyMerchantSubscriptionCustomData).updateSubscriptionUrl
                            processStateAction(UserRequestedUpdateSubscription(updateSubscriptionUrl))
                        }
                    }
                )

            }

            // Clicks are routed as on the personal card: a checkout for free users or users with
            // no subscription, and an update through the existing subscription's URL for everyone
            // else.
            if (it.name.contains("professional", true)) {
                SubscriptionPlan(
                    name = it.name,
                    planOffer = MementoStrings.accountManagementStrings.professionalPlan,
                    isCurrentSubscription = (subscription?.product == MementoSubscriptionsProducts.Version1.PROFESSIONAL.product),
                    price = MementoStrings.accountManagementStrings.professionalPrice,
                    onClick = {
                        if (isFree || subscription == null) {
                            // The offer's variantId selects which Lemon Squeezy variant the new
                            // checkout is for.
                            val subscriptionRequest = LemonSqueezySubscriptionRequest(it.variantId)

                            processStateAction(UserRequestedCheckoutUrl(subscriptionRequest))
                        } else {
                            val updateSubscriptionUrl =
                                (subscription?.merchantCustomData as LemonSqueezyMerchantSubscriptionCustomData).updateSubscriptionUrl
                            processStateAction(UserRequestedUpdateSubscription(updateSubscriptionUrl))
                        }
                    }
                )
            }
        }
        Text(
            text = MementoStrings.accountManagementStrings.pricesDescription,
            modifier = Modifier,
            fontSize = 12.sp,
        )

        // The manage button needs both a subscription and the helper's approval. Otherwise a 24dp
        // spacer keeps the gap below the price note.
        if (subscription != null && SubscriptionManagementHelpers.shouldShowManage(
                currentSubscription = subscription,
                currentMerchant = MerchantOfRecord.LEMON_SQUEEZY
            )
        ) {
            Row(
                modifier = Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                Row(
                    modifier = Modifier.height(64.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Inside the non-null check, so subscription needs no safe call here. The cast
                    // throws if the custom data is not the Lemon Squeezy type.
                    Button(
                        onClick = {
                            val manageSubscriptionUrl =
                                (subscription.merchantCustomData as LemonSqueezyMerchantSubscriptionCustomData).manageSubscriptionUrl
                            processStateAction(UserRequestedManageSubscription(manageSubscriptionUrl))
                        },
                        modifier = Modifier,
                        colors = ButtonDefaults.buttonColors(backgroundColor = EvriNorColors.Primary500.composeColor)
                    ) {
                        Text(
                            "${MementoStrings.accountManagementStrings.description}"
                        )
                    }
                }
            }
        } else {
            Spacer(modifier = Modifier.padding(top = 24.dp))
        }

    } else {
        // Shown until subscriptionOffers becomes non-null, below the title that is already drawn.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            LoadingMementoAnimation()
        }
    }
}

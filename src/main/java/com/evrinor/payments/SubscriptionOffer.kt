/*
 * Declares SubscriptionOffer, a memberless interface bounding BillingManager's offer type.
 */
package com.evrinor.payments

interface SubscriptionOffer {

}

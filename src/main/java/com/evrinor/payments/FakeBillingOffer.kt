/*
 * Declares an offer holding one string, typed as SubscriptionOffer.
 */
package com.evrinor.payments

data class FakeBillingOffer(val someData: String) : SubscriptionOffer

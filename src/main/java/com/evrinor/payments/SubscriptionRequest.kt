/*
 * Declares SubscriptionRequest as an interface that has no members.
 */
package com.evrinor.payments

interface SubscriptionRequest {

}

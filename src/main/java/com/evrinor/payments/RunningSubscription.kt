/*
 * Declares RunningSubscription, a memberless interface bounding BillingManager's running type.
 */
package com.evrinor.payments

interface RunningSubscription

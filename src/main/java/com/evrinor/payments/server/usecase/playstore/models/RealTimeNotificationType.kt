/*
 * Maps the integer type codes 1 to 13 to named subscription events. Calling fromInt with any other
 * code returns null rather than throwing.
 */
package com.evrinor.payments.server.usecase.playstore.models

enum class RealTimeNotificationType(val value: Int) {
    SUBSCRIPTION_RECOVERED(1),
    SUBSCRIPTION_RENEWED(2),
    SUBSCRIPTION_CANCELED(3),
    SUBSCRIPTION_PURCHASED(4),
    SUBSCRIPTION_ON_HOLD(5),
    SUBSCRIPTION_IN_GRACE_PERIOD(6),
    SUBSCRIPTION_RESTARTED(7),
    SUBSCRIPTION_PRICE_CHANGE_CONFIRMED(8),
    SUBSCRIPTION_DEFERRED(9),
    SUBSCRIPTION_PAUSED(10),
    SUBSCRIPTION_PAUSE_SCHEDULE_CHANGED(11),
    SUBSCRIPTION_REVOKED(12),
    SUBSCRIPTION_EXPIRED(13);

    companion object {
        /**
         * Cached because values() builds a new array on every call.
         */
        private val VALUES = values()

        /**
         * Linear search, so fromInt(4) gives SUBSCRIPTION_PURCHASED and fromInt(14) gives null.
         */
        fun fromInt(value: Int): RealTimeNotificationType? = VALUES.firstOrNull { it.value == value }
    }

}

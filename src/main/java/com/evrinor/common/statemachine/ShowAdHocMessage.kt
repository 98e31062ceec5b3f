/*
 * Action carrying message text, with an expiry defaulting to Instant.DISTANT_FUTURE.
 */
package com.evrinor.common.statemachine

import kotlinx.datetime.Instant

data class ShowAdHocMessage(val  message : String, val expiry : Instant = Instant.DISTANT_FUTURE) : Action()

/*
 * Serializable registration action; its alert type defaults to null when omitted.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
data class HideAlertDialog(
    val alertType: String? = null
) : IdentityRegistrationAction()

/*
 * Declares a serializable registration action whose optional alert type defaults to null.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

/**
 * Omitting alertType yields null, so the action can be built without arguments.
 */
@Serializable
data class HideAppTooOldAlertDialog(val alertType: String? = null) : IdentityRegistrationAction()

/*
 * Serializable action without state that marks new-device onboarding as finished.
 */
package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
object NewDeviceOnboardingDone : IdentityAddingNewDeviceAction()

package com.evrinor.identity.client.common.statemachine

import kotlinx.serialization.Serializable

@Serializable
sealed class IdentityRegistrationAction : IdentityAction()

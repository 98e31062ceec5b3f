/*
 * Serializable registration action for a successful connector code request, pairing its unsigned
 * operation id with a potential user id.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.crypto.PotentialUserId
import kotlinx.serialization.Serializable

@Serializable
data class ConnectorCodeRequestSuccess(
    val operationId: UInt,
    val potentialUserId: PotentialUserId
): IdentityRegistrationAction()

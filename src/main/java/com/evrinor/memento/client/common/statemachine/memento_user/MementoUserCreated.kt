/*
 * Action reporting a created user: operationId links it to its request, and the signed creation
 * record comes with the signing server's public key.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.memento.common.usecase.user.MementoUserCreationRecord

data class MementoUserCreated(
    val operationId: UInt,
    val signingServerPublicKey: SignaturePublicKey,
    val mementoUserCreationRecord: SignedData<MementoUserCreationRecord>
) : MementoUserAction()

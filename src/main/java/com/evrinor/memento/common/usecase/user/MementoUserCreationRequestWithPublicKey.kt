package com.evrinor.memento.common.usecase.user

import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import kotlinx.serialization.Serializable

/**
 * A creation request signed with the user's key, and the public key to check it with.
 */
@Serializable
data class MementoUserCreationRequestWithPublicKey(
    val userPublicKey: SignaturePublicKey,
    val signedRequest: SignedData<MementoUserCreationRequest>
)

package com.evrinor.identity.common.usecase.devices

import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionPublicKey
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import kotlinx.serialization.Serializable

/**
 * The body of createExchangePoint: the adder's device key and its encryption key signed with it.
 */
@Serializable
data class CreateExchangePointRequest(
    val adderPublicKey: SignaturePublicKey,
    val adderAsymmetricEncryptionKey: SignedData<AsymmetricAuthenticatedEncryptionPublicKey>,
    val adderUserId: String,
)

/*
 * Holds the immutable, serializable state of adding a device via an exchange point: the role flag,
 * the code, the current step, any failure, and key material. The new device's keys are serialized,
 * while the adder's temporary keys and the checker job are transient, so they become null after
 * deserialization.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionPublicKey
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionSecretKey
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.utils.serialization.UByteArraySerializer
import kotlinx.coroutines.Job
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * New-device secret keys are stored as raw UByteArray through UByteArraySerializer, unlike the
 * typed public keys.
 */
@Serializable
data class AddingDeviceState(
    val isNewDevice: Boolean,
    val exchangePointCode: String? = null,
    val currentStep: ExchangePointStep = ExchangePointStep.EMPTY,
    val failure: AddingDeviceFailure? = null,

    val newDeviceSignaturePublicKey: SignaturePublicKey? = null,
    @Serializable(with = UByteArraySerializer::class) val newDeviceSignatureSecretKey: UByteArray? = null,
    val newDeviceTemporaryEncryptionPublicKey: AsymmetricAuthenticatedEncryptionPublicKey? = null,
    @Serializable(with = UByteArraySerializer::class) val newDeviceTemporaryEncryptionSecretKey: UByteArray? = null,

    @Transient val adderTemporaryEncryptionPublicKey: AsymmetricAuthenticatedEncryptionPublicKey? = null,
    @Transient val adderTemporaryEncryptionSecretKey: AsymmetricAuthenticatedEncryptionSecretKey? = null,

    val operationsId: UInt = 0u,
    @Transient val checkerJob: Job? = null
)

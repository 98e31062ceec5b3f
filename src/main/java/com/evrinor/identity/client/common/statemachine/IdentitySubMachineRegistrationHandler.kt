package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.model.crypto.UniversalKeySet
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryption
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationRequest

/**
 * Steps run in order: registration, local storage, then notifying the super machine. A failure at
 * any step skips the later ones.
 */
suspend fun IdentitySubMachine.registerNewDevice(
    registrationRequest: PasswordlessRegistrationRequest,
    newDeviceSignatureKeyPair: SignatureKeyPair,
    newUserUniversalKeySet: UniversalKeySet,
    operationId: UInt,
): Unit {
    // Fresh symmetric key stored alongside the newly registered device
    val syncSymmetricKey = SymmetricAuthenticatedEncryption.keygen()

    val registeredDevice = this.registrationUseCase.registerNew(
        registrationRequest
    )
    // Keys are stored only for a device that registration returned.
    clientKeyManagement.storeDevice(
        registeredDevice,
        newDeviceSignatureKeyPair,
        newUserUniversalKeySet,
        syncSymmetricKey
    )
    // Sent last, so the device is already stored when this is handled.
    superMachine.process(
        InitialDeviceSuccessfullyRegistered(
            operationId = operationId,
            device = registeredDevice
        )
    )
}

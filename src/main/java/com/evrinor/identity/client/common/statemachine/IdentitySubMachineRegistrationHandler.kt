/*
 * Turns identity registration actions into new identity states and starts the asynchronous
 * registration work. handleRegistrationAction returns an updated copy of the substate at once. The
 * use cases it launches report back by feeding result actions into the machine, and those actions
 * come through the same handler to close the operation opened for them. The operation id is what
 * links a request to its result.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.model.crypto.DeviceIdentityChain
import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.common.model.crypto.UniversalKeySet
import com.evrinor.common.model.user.DeviceId
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.SuperState
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryption
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.identity.common.usecase.registration.PasswordlessConnectorCodeRequest
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationRequest

/**
 * Registers the device on the server, then stores its keys locally, then reports success. If
 * registerNew throws, nothing is stored and no success action is sent, so the failure handler of
 * the launching call deals with it.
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
    // Runs only after the server has accepted the device, and stores the device together with the
    // private keys generated for it and the sync key.
    clientKeyManagement.storeDevice(
        registeredDevice,
        newDeviceSignatureKeyPair,
        newUserUniversalKeySet,
        syncSymmetricKey
    )
    // The action carries the operation id so the handler can complete the CLAIMING_CODE operation
    // it opened.
    superMachine.process(
        InitialDeviceSuccessfullyRegistered(
            operationId = operationId,
            device = registeredDevice
        )
    )
}

/**
 * Registration by e-mail: RequestConnectorCode asks the server to e-mail a code for a proposed user
 * id, ClaimConnectorCode registers this device as that user's first one with a new user key set.
 * Each request runs as an operation whose outcome comes back as an action; failures also set
 * errorAlert for the screens.
 */
suspend fun IdentitySubMachine.handleRegistrationAction(
    superstate: SuperState,
    substate: IdentityState,
    identityAction: IdentityRegistrationAction
): IdentityState {
    return when (identityAction) {
        is RequestConnectorCode -> {
            // addOperation yields the new operation list plus the id that the result action must
            // carry back.
            val (operations, operationId) = substate.operations.addOperation(IdentityOperationType.REQUESTING_CODE)
            // Runs in the background, so the state below is returned without waiting; a thrown
            // exception is passed with the operation id to handleRegistrationException.
            launchUseCaseAndHandleExceptions(operationId, failureHandlerBlock = { handleRegistrationException(operationId, it) }) {
                requestConnectorCodeAndProcess(PasswordlessConnectorCodeRequest(identityAction.email), operationId)
            }
            // The e-mail is remembered as soon as the request starts, whether or not the request
            // later succeeds.
            substate.copy(operations = operations, emailUsedForCode = identityAction.email)
        }

        is ConnectorCodeRequestSuccess -> substate.copy(
            operations = substate.operations.completeOperation(identityAction.operationId, OperationStatus.SUCCESS, EvriNorStrings.commonStrings.success),
            potentialUserId = identityAction.potentialUserId
        )

        is ConnectorCodeRequestFailed -> substate.copy(
            operations = substate.operations.completeOperation(identityAction.operationId, OperationStatus.FAILURE, identityAction.message),
            errorAlert = identityAction.failure
        )

        is ClaimConnectorCode -> {
            val (operations, operationId) = substate.operations.addOperation(IdentityOperationType.CLAIMING_CODE)
            // The device is signed into a new chain with a new user key; the server only learns
            // the public keys.
            val userId = substate.potentialUserId!!.userId
            // potentialUserId is only set by ConnectorCodeRequestSuccess, so claiming a code
            // before a successful code request throws on the !! above.
            val userUniversalKeySet = UniversalKeySet.generateUniversalKeySet(userId.id)
            val deviceSignatureKeyPair = CryptoSignature.generateKeyPair()
            val deviceId = DeviceId.random(userId)
            // The chain starts empty; its first link names the new device id twice and is signed
            // with the new user signature key pair, tying the device public key to the user key.
            val deviceIdentityChain = DeviceIdentityChain(userId, emptyList())
                .signAndAddLink(deviceId, deviceId, deviceSignatureKeyPair.publicKey, userUniversalKeySet.signatureKeyPair)
            // Only public keys and the signed chain go into the request; the private key pair and
            // the user key set are passed to registerNewDevice for local storage.
            val registrationRequest = PasswordlessRegistrationRequest(
                userId,
                identityAction.connectorCode,
                identityAction.deviceName,
                DeviceType.getCurrentDeviceType(),
                deviceSignatureKeyPair.publicKey,
                userUniversalKeySet.signatureKeyPair.publicKey,
                deviceIdentityChain
            )
            launchUseCaseAndHandleExceptions(operationId, failureHandlerBlock = { handleClaimCodeException(operationId, it) }) {
                registerNewDevice(registrationRequest, deviceSignatureKeyPair, userUniversalKeySet, operationId)
            }
            // deviceRegistered and currentDevice stay unchanged until
            // InitialDeviceSuccessfullyRegistered arrives.
            substate.copy(operations = operations)
        }

        is ClaimCodeRequestFailed -> substate.copy(
            operations = substate.operations.completeOperation(identityAction.operationId, OperationStatus.FAILURE, identityAction.message),
            errorAlert = identityAction.failureCause
        )

        is InitialDeviceSuccessfullyRegistered -> substate.copy(
            operations = substate.operations.completeOperation(identityAction.operationId, OperationStatus.SUCCESS, EvriNorStrings.commonStrings.success),
            deviceRegistered = true,
            currentDevice = identityAction.device
        )

        is HideAlertDialog -> substate.copy(errorAlert = null)

        is HideAppTooOldAlertDialog -> substate.copy(appTooOldSeen = true)

        is UserSawRationale -> {
            // The flag is kept on the machine as well as in the returned state, so it does not
            // live only in this substate copy.
            userSawPermissionRationale = IdentitySubMachine.UserSawRationaleHolder(true)
            substate.copy(userSawRationale = true)
        }
    }
}

/*
 * Runs both sides of adding a device through an exchange point, as a reducer that maps each
 * adding-device action to a new IdentityState and launches coroutines whose results return only as
 * further actions through superMachine.process. The adder goes from starting, through
 * ExchangePointCreated and polling in checkForNewDeviceKeys, to RequestAddNewDevice,
 * DeviceSuccessfullyAdded, AdderSideNewDevicePrepared and AdderSideAddedOnboardingPackage. The new
 * device generates keys, posts them, polls in retrieveOnboardingPackage, then gets
 * NewDeviceReadyToSync and NewDeviceOnboardingDone. Between steps, substate.operations tracks
 * operations by id, and addingDeviceState carries the exchange point code, keys and checker job.
 * Failures in launched work become AddDeviceRequestFailed, which clears addingDeviceState.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.SuperState
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryption
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionKeyPair
import com.evrinor.crypto.ppe.aead.NoAssociatedData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryption
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.crypto.ppe.utils.cryptoJson
import com.evrinor.identity.common.usecase.devices.AddDeviceUseCase
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.datetime.Clock
import kotlinx.serialization.encodeToString
import kotlin.time.Duration.Companion.seconds

/**
 * Returns the next substate at once. Work inside the launched blocks changes state only by
 * processing later actions, and their callbacks see the substate captured here, not the state
 * current when they run.
 */
suspend fun IdentitySubMachine.handleAddingNewDevice(
    superstate: SuperState,
    substate: IdentityState,
    identityAction: IdentityAddingNewDeviceAction
): IdentityState {
    return when (identityAction) {
        AdderSideStartAddingDeviceUsingExchangePoint -> {
            // The new operation id is captured by both callbacks below, so ExchangePointCreated or
            // AddDeviceRequestFailed completes this same operation.
            val (operations, operationId) =
                substate.operations.addOperation(IdentityOperationType.EXCHANGING_DEVICE_INFORMATION)
            // The job is kept as creatingExchangePointJob so that the abort branch can cancel it.
            val job = launchUseCaseAndHandleExceptions(
                failureHandlerBlock = { exception ->
                    superMachine.process(
                        AddDeviceRequestFailed(
                            operationId = operationId,
                            message = exception.toString(),
                            failure = AddingDeviceFailure.CANCELLED
                        )
                    )
                }
            ) {
                // The code is not written into state here; it comes back through
                // ExchangePointCreated, which builds addingDeviceState.
                val exchangePointCode = addDeviceUseCase.requestExchangePointCreation()
                superMachine.process(
                    ExchangePointCreated(
                        operationId = operationId,
                        exchangePointCode = exchangePointCode
                    )
                )
            }

            substate.copy(
                operations = operations,
                creatingExchangePointJob = job
            )
        }

        is ExchangePointCreated -> {
            // The polling job is stored as checkerJob so that an abort can cancel it.
            val checkForNewDeviceKeysJob = launchUseCaseAndHandleExceptions(
                failureHandlerBlock = { exception ->
                    superMachine.process(
                        AddDeviceRequestFailed(
                            operationId = identityAction.operationId,
                            message = exception.toString(),
                            failure = AddingDeviceFailure.CANCELLED
                        )
                    )
                }
            ) {
                checkForNewDeviceKeys(identityAction)
            }
            // The exchange operation completes as SUCCESS here, but its id stays in operationsId.
            // A later AddDeviceRequestFailed for that id finds it no longer running and leaves
            // operations untouched.
            substate.copy(
                operations = substate.operations.completeOperation(
                    identityAction.operationId,
                    OperationStatus.SUCCESS,
                    EvriNorStrings.commonStrings.success
                ),
                addingDeviceState = AddingDeviceState(
                    isNewDevice = false,
                    currentStep = ExchangePointStep.POINT_CREATED_AND_ADDER_CREDENTIALS_PROVIDED,
                    operationsId = identityAction.operationId,
                    checkerJob = checkForNewDeviceKeysJob,
                    exchangePointCode = identityAction.exchangePointCode
                )
            )
        }

        is AdderSideNewDevicePrepared -> {
            // This requires addingDeviceState, set by ExchangePointCreated. An abort while the device
            // was being added has already cleared it, and then there is nothing to hand over.
            if (substate.addingDeviceState == null) return substate
            // The handler reads substate as it was when this action arrived, so it reports the
            // operation id recorded by ExchangePointCreated.
            launchUseCaseAndHandleExceptions(
                failureHandlerBlock = { exception ->
                    superMachine.process(
                        AddDeviceRequestFailed(
                            operationId = substate.addingDeviceState!!.operationsId,
                            message = exception.toString(),
                            failure = AddingDeviceFailure.CANCELLED
                        )
                    )
                }
            ) {
                // The !! on the code and on the universal key set throw inside the launched work,
                // not in this reducer.
                addDeviceUseCase.provideOnboardingPackage(
                    substate.addingDeviceState!!.exchangePointCode!!,
                    clientKeyManagement.provideUniversalKeySet()!!.encryptionKeys.secretKey,
                    identityAction.newDevice,
                    identityAction.newDeviceTemporaryEncryptionPublicKey
                )
                // That action sets addingDeviceState to null, which ends the adder side.
                superMachine.process(
                    AdderSideAddedOnboardingPackage
                )
            }
            // The new device's public keys are added to the state that ExchangePointCreated built,
            // keeping its code, step and checker job.
            substate.copy(
                addingDeviceState = substate.addingDeviceState!!.copy(
                    newDeviceSignaturePublicKey = identityAction.newDeviceSignaturePublicKey,
                    newDeviceTemporaryEncryptionPublicKey = identityAction.newDeviceTemporaryEncryptionPublicKey
                )
            )
        }
        // Abort stops both the polling job and the exchange-point creation job, whichever of them
        // exist.
        AdderSideAbortAddingDeviceUsingExchangePoint -> {
            logger.debug("Canceling adding device as adder")
            substate.addingDeviceState?.checkerJob?.cancel()
            substate.creatingExchangePointJob?.cancel()
            // Without addingDeviceState, ExchangePointCreated has not been processed and there is
            // no code to cancel remotely. Only the jobs are cancelled, and
            // creatingExchangePointJob stays set in the returned state.
            if (substate.addingDeviceState != null) {
                launchUseCaseAndHandleExceptions(
                    failureHandlerBlock = { exception ->
                        superMachine.process(
                            AddDeviceRequestFailed(
                                operationId = substate.addingDeviceState.operationsId,
                                message = exception.toString(),
                                failure = AddingDeviceFailure.CANCELLED
                            )
                        )
                    }
                ) {
                    // Abort ends in AddDeviceRequestFailed with CANCELLED whether cancelExchange
                    // returns or throws; only the message differs.
                    addDeviceUseCase.cancelExchange(
                        substate.addingDeviceState.exchangePointCode!!
                    )
                    superMachine.process(
                        AddDeviceRequestFailed(
                            operationId = substate.addingDeviceState.operationsId,
                            message = "Exchange cancelled",
                            failure = AddingDeviceFailure.CANCELLED
                        )
                    )
                }
                // Marking the failure is short-lived: the AddDeviceRequestFailed sent above sets
                // addingDeviceState to null and raises SERVER_PROBLEM, because CANCELLED takes the
                // else branch.
                substate.copy(
                    addingDeviceState = substate.addingDeviceState.copy(
                        failure = AddingDeviceFailure.CANCELLED
                    )
                )
            } else {
                substate
            }
        }

        is AdderSideAddedOnboardingPackage -> {
            // After this, a late AdderSideNewDevicePrepared hits the null check and returns the
            // substate unchanged.
            substate.copy(
                addingDeviceState = null
            )
        }

        is RequestAddNewDevice -> {
            // This ADDING_DEVICE operation is separate from the exchange operation and is
            // completed by DeviceSuccessfullyAdded or by a failure.
            val (operations, operationId) = substate.operations.addOperation(IdentityOperationType.ADDING_DEVICE)
            launchUseCaseAndHandleExceptions(
                failureHandlerBlock = { exception ->
                    superMachine.process(
                        AddDeviceRequestFailed(
                            operationId = operationId,
                            message = exception.toString(),
                            failure = AddingDeviceFailure.CANCELLED
                        )
                    )
                }
            ) {
                // The device name is encrypted with the sync symmetric key and serialised to a
                // JSON string, so addDevice receives ciphertext, never the plain name.
                val symmetricKey = clientKeyManagement.provideSyncSymmetricKey()!!
                val deviceNameEncryptedAsString: String = cryptoJson.encodeToString(
                    SymmetricAuthenticatedEncryption.encrypt(
                        data = identityAction.newDeviceName,
                        associatedData = NoAssociatedData,
                        key = symmetricKey
                    )
                )
                val newDevice = addDeviceUseCase.addDevice(
                    deviceNameEncryptedAsString,
                    identityAction.newDeviceType,
                    identityAction.newDevicePublicKey
                )
                // Both keys are handed on unchanged. The temporary encryption key was already
                // checked against the signature key in checkForNewDeviceKeys.
                superMachine.process(
                    DeviceSuccessfullyAdded(
                        operationId = operationId,
                        newDevice = newDevice,
                        newDeviceSignaturePublicKey = identityAction.newDevicePublicKey,
                        newDeviceTemporaryEncryptionKey = identityAction.deviceTemporaryEncryptionKey
                    )
                )
            }

            substate.copy(
                operations = operations
            )
        }


        is DeviceSuccessfullyAdded -> {
            // AdderSideNewDevicePrepared is sent from a launched coroutine rather than from inside
            // this reducer.
            launchInSubMachineScope {
                superMachine.process(
                    AdderSideNewDevicePrepared(
                        newDevice = identityAction.newDevice,
                        newDeviceSignaturePublicKey = identityAction.newDeviceSignaturePublicKey,
                        newDeviceTemporaryEncryptionPublicKey = identityAction.newDeviceTemporaryEncryptionKey
                    )
                )
            }
            substate.copy(
                operations = substate.operations.completeOperation(
                    operationId = identityAction.operationId,
                    completionStatus = OperationStatus.SUCCESS,
                    completionMessage = EvriNorStrings.commonStrings.success
                )
            )
        }

        is AddDeviceRequestFailed -> {
            // The check stops an operation from being completed twice. For example, a failure
            // after ExchangePointCreated carries an id that is already completed, so operations
            // stays as is.
            val operation = if (substate.operations.runningOperationsMap[identityAction.operationId] != null) {
                substate.operations.completeOperation(
                    operationId = identityAction.operationId,
                    completionStatus = OperationStatus.FAILURE,
                    completionMessage = identityAction.message
                )
            } else {
                substate.operations
            }
            // Every failure clears addingDeviceState. WRONG_LINK_CODE gets its own alert, while
            // CANCELLED, both timeouts and any other value show SERVER_PROBLEM plus a
            // notification.
            when (identityAction.failure) {
                AddingDeviceFailure.WRONG_LINK_CODE -> {
                    substate.copy(
                        addingDeviceState = null,
                        errorAlert = RegisterOrSyncFailure.WRONG_LINK_CODE,
                        operations = operation
                    )
                }

                else -> {
                    // The ad hoc notification's time is set five seconds after the moment this
                    // action is handled.
                    substate.copy(
                        addingDeviceState = null,
                        errorAlert = RegisterOrSyncFailure.SERVER_PROBLEM,
                        operations = operation.addAdHocNotification(
                            EvriNorStrings.commonExceptionStrings.serverFailure,
                            Clock.System.now() + 5.seconds
                        )
                    )
                }
            }
        }

        is NewDeviceSideStartExchangeByAddingDeviceCredentials -> {
            val (operations, operationId) =
                substate.operations.addOperation(IdentityOperationType.EXCHANGING_DEVICE_INFORMATION)
            val checkerJob: Job
            // Both key pairs are generated once, before launching, so the same pairs go to the use
            // case, to the package poller and into addingDeviceState.
            val newDeviceSignatureKeyPair = CryptoSignature.generateKeyPair()
            val newDeviceTemporaryEncryptionKeyPair = AsymmetricAuthenticatedEncryption.generateKeyPair()
            checkerJob = launchUseCaseAndHandleExceptions(
                failureHandlerBlock = { exception ->
                    superMachine.process(
                        AddDeviceRequestFailed(
                            operationId = operationId,
                            message = exception.toString(),
                            failure = AddingDeviceFailure.CANCELLED
                        )
                    )
                }
            ) {
                // This step must finish first. Waiting for the onboarding package begins only
                // after this device's keys have been posted to the exchange point.
                val workingDevice = addDeviceUseCase.getAdderAndProvideNewDeviceKeys(
                    identityAction.exchangePointCode,
                    identityAction.newDeviceName,
                    newDeviceSignatureKeyPair,
                    newDeviceTemporaryEncryptionKeyPair
                )
                var retrievedOnboarding = false
                // The package poll has its own failure handler, which reports against the same
                // exchange operation id.
                launchUseCaseAndHandleExceptions(
                    failureHandlerBlock = { exception ->
                        superMachine.process(
                            AddDeviceRequestFailed(
                                operationId = operationId,
                                message = exception.toString(),
                                failure = AddingDeviceFailure.CANCELLED
                            )
                        )
                    }
                ) {
                    retrievedOnboarding = retrieveOnboardingPackage(
                        identityAction,
                        newDeviceTemporaryEncryptionKeyPair,
                        newDeviceSignatureKeyPair
                    )
                }
            }
            // The new device keeps both secret keys as raw data in state, next to the public keys.
            substate.copy(
                addingDeviceState = AddingDeviceState(
                    isNewDevice = true,
                    operationsId = operationId,
                    exchangePointCode = identityAction.exchangePointCode,
                    currentStep = ExchangePointStep.NEW_DEVICE_CREDENTIALS_PROVIDED,
                    newDeviceSignaturePublicKey = newDeviceSignatureKeyPair.publicKey,
                    newDeviceSignatureSecretKey = newDeviceSignatureKeyPair.secretKey.data,
                    newDeviceTemporaryEncryptionPublicKey = newDeviceTemporaryEncryptionKeyPair.publicKey,
                    newDeviceTemporaryEncryptionSecretKey = newDeviceTemporaryEncryptionKeyPair.secretKey.data,
                    checkerJob = checkerJob
                ),
                operations = operations
            )
        }

        is NewDeviceReadyToSync -> {
            logger.debug("New device ready to sync")
            // Periodically requests the device limit for as long as this device stays registered
            launchInSubMachineScope {
                logger.info("Starting device limit checker")
                // The first check comes 10 seconds after start and later ones every 30 seconds.
                // The loop ends at the first check that finds the device not registered.
                delay(10.seconds)

                while (true) {
                    if (clientKeyManagement.isDeviceRegistered()) {
                        superMachine.process(
                            GetUsersDevicesLimit
                        )
                    } else {
                        return@launchInSubMachineScope
                    }
                    delay(30.seconds)
                }
            }
            // The device returned by the onboarding package becomes currentDevice.
            substate.copy(
                deviceRegistered = true,
                currentDevice = identityAction.device
            )
        }

        is NewDeviceOnboardingDone -> {
            // The !! on addingDeviceState means this action must arrive while the new-device state
            // set by the start action is still present; otherwise it throws.
            substate.copy(
                addingDeviceState = null,
                operations = substate.operations.completeOperation(
                    operationId = substate.addingDeviceState!!.operationsId,
                    completionStatus = OperationStatus.SUCCESS,
                    completionMessage = "ONBOARDING DONE"
                )
            )
        }
    }
}

/**
 * How often, and how many times, each side looks at the exchange point before giving up.
 */
private val exchangePointPollInterval = 1.seconds
/**
 * With a one-second wait between rounds, 300 rounds give each side at least about 300 seconds,
 * plus the time each request takes.
 */
private const val exchangePointPollCount = 300

/**
 * Adder side: waits for the new device to join the exchange point, then asks to add it with the
 * temporary encryption key that its signature key signed. Gives up with NEW_DEVICE_TIMEOUT.
 */
internal suspend fun IdentitySubMachine.checkForNewDeviceKeys(exchangePointCreated: ExchangePointCreated) {
    // Each round makes one request and returns after the first round that finds both keys present.
    repeat(exchangePointPollCount) {
        val exchangePoint = addDeviceUseCase.getCurrentExchangePoint(exchangePointCreated.exchangePointCode)
        val newPublicKey = exchangePoint.newPublicKey
        val newEncryptionKey = exchangePoint.newAsymmetricEncryptionKey
        // Both keys must be present before name and type are read. Those two are then asserted
        // non-null with !!.
        if (newPublicKey != null && newEncryptionKey != null) {
            superMachine.process(
                RequestAddNewDevice(
                    newDeviceName = exchangePoint.newDeviceName!!,
                    newDeviceType = exchangePoint.newDeviceType!!,
                    newDevicePublicKey = newPublicKey,
                    deviceTemporaryEncryptionKey = CryptoSignature.verifyAndReturnData(newEncryptionKey, newPublicKey)
                )
            )
            return
        }
        delay(exchangePointPollInterval)
    }
    // This is reached only after all 300 rounds found the keys missing. The failure's enum name
    // doubles as the message.
    superMachine.process(
        AddDeviceRequestFailed(exchangePointCreated.operationId, AddingDeviceFailure.NEW_DEVICE_TIMEOUT.name, AddingDeviceFailure.NEW_DEVICE_TIMEOUT)
    )
}

/**
 * New device side: waits for the adder's onboarding package, stores this device with the keys it
 * carries and reports the device ready. Returns false when the adder left no package in time
 * (ADDER_TIMEOUT).
 */
internal suspend fun IdentitySubMachine.retrieveOnboardingPackage(
    startAction: NewDeviceSideStartExchangeByAddingDeviceCredentials,
    newDeviceTemporaryEncryptionKeyPair: AsymmetricAuthenticatedEncryptionKeyPair,
    newDeviceSignatureKeyPair: SignatureKeyPair
): Boolean {
    repeat(exchangePointPollCount) {
        // ExchangePointDoesntExist counts as not ready yet and leads to another round. Any other
        // use case exception is rethrown and ends the polling.
        val onBoardingPackage = try {
            addDeviceUseCase.retrieveOnboardingPackage(startAction.exchangePointCode, newDeviceTemporaryEncryptionKeyPair)
        } catch (exception: UseCaseUnionException) {
            // The package is not there until the adder has left it.
            if (exception.useCaseException !is AddDeviceUseCase.ExchangePointDoesntExist) throw exception
            null
        }
        if (onBoardingPackage != null) {
            // Only the signature key pair is stored with the device. The temporary encryption pair
            // is used solely to retrieve the package.
            clientKeyManagement.storeDevice(
                onBoardingPackage.device,
                newDeviceSignatureKeyPair,
                onBoardingPackage.universalKeySet,
                onBoardingPackage.syncSymmetricKey
            )
            // The memento user sub-machine sends NewDeviceOnboardingDone once this device has synced.
            superMachine.process(NewDeviceReadyToSync(onBoardingPackage.device))
            return true
        }
        delay(exchangePointPollInterval)
    }
    // The failure uses the current state, not the state at start. If an abort or earlier failure
    // has already cleared addingDeviceState, nothing is sent and the result is just false.
    extractFromParentState(superState()).addingDeviceState?.let {
        superMachine.process(AddDeviceRequestFailed(it.operationsId, AddingDeviceFailure.ADDER_TIMEOUT.name, AddingDeviceFailure.ADDER_TIMEOUT))
    }
    return false
}

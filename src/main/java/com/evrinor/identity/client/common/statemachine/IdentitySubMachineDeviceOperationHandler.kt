/*
 * Handles the device actions of the identity submachine: listing the user's devices, reading the
 * device limit, renaming and removing a device, and renewing the current device's ticket. Each
 * request action may register an operation in the substate, then launches a coroutine that calls a
 * use case and later sends a success or failure action back through superMachine.process. It
 * returns the new substate at once, without waiting for that coroutine. The result actions then
 * complete the operation and store devices or the limit. Device names are stored as JSON
 * envelopes, encrypted with XChaCha20-Poly1305 under the user's sync symmetric key. Renaming
 * writes that envelope, and listing decrypts it back. The extension functions at the end send
 * failure and reset actions to the super machine.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.model.CommonClientException
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.EvriNorSerializationException
import com.evrinor.common.model.UseCaseUnionException
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.statemachine.NetworkFailure
import com.evrinor.common.statemachine.OperationStatus
import com.evrinor.common.statemachine.ResetDevice
import com.evrinor.common.statemachine.SerializationFailure
import com.evrinor.common.statemachine.ServerFailure
import com.evrinor.common.statemachine.ShowAdHocMessage
import com.evrinor.common.statemachine.SubMachine
import com.evrinor.common.statemachine.SuperState
import com.evrinor.crypto.ppe.aead.NoAssociatedData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryptionNonce
import com.evrinor.crypto.ppe.aead.SymmetricEncryptedData
import com.evrinor.crypto.ppe.utils.AssociatedData
import com.evrinor.crypto.ppe.utils.cryptoJson
import com.evrinor.identity.common.usecase.devices.GetDevicesUseCase
import com.evrinor.identity.common.usecase.devices.RefreshEvriNorTicketUseCase
import com.evrinor.kotlin.crypto.aead.AuthenticatedEncryptionWithAssociatedData
import com.evrinor.kotlin.crypto.aead.crypto_aead_xchacha20poly1305_ietf_NPUBBYTES
import com.evrinor.kotlin.crypto.util.LibsodiumRandom
import com.evrinor.kotlin.crypto.util.decodeFromUByteArray
import com.evrinor.kotlin.crypto.util.encodeToUByteArray
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer

/**
 * Reduces one device action against the current substate. Request actions (GetUsersDevices,
 * GetUsersDevicesLimit, RenameDevice, RemoveDevice, RequestNewTicket) start a job through
 * launchInSubMachineScope and do not join it, so the returned state holds at most a newly
 * registered operation. Result actions (the Success and Failure types) arrive later as separate
 * calls and turn that operation into a finished entry. They also store devices, the limit or
 * nothing. Because jobs are not awaited, several requests of the same kind may be in flight at
 * once, each with its own operation id.
 */
suspend fun IdentitySubMachine.handleDeviceOperationAction(
    superstate: SuperState,
    substate: IdentityState,
    identityAction: IdentityDeviceOperationAction
): IdentityState {
    return when (identityAction) {
        GetUsersDevices -> {
            // addOperation returns both the extended operation collection and the new id. The id
            // is captured by the failure handler and the job, so the later GetUsersDevicesSuccess
            // or GetUsersDevicesFailure completes this same entry. The extended collection only
            // takes effect through the copy returned at the end of this branch.
            val (operations, operationId) = substate.operations.addOperation(
                IdentityOperationType.GETTING_ALL_DEVICES
            )

            // Reports the failure of the operation registered above. The inner when only decides
            // whether a recovery is launched: UserDoesntExist resets the device, and
            // the list values are discarded. useCaseException must be a
            // GetDevicesUseCaseExceptions, otherwise the cast throws ClassCastException.
            // GetUsersDevicesFailure is dispatched for every case that does not throw.
            val failureHandler: suspend (UseCaseUnionException) -> Unit = {
                when {
                    it.useCaseException != null -> {
                        when (it.useCaseException as GetDevicesUseCase.GetDevicesUseCaseExceptions) {
                            is GetDevicesUseCase.UserDoesntExist -> {
                                launchInSubMachineScope { resetDeviceProcessor(this@handleDeviceOperationAction) }
                                emptyList<Device>()
                            }
                        }
                    }
                    it.commonClientException != null -> emptyList<Device>()
                    it.commonServerException != null -> emptyList<Device>()
                    else -> throw RuntimeException("Unexpected!")
                }
                superMachine.process(GetUsersDevicesFailure(operationId, it.message))
            }

            // Runs the use case and routes its exceptions to recovery and the failure handler
            val job = launchInSubMachineScope {
                try {
                    // The use case returns the device list together with the account's device
                    // limit in one result. Both are forwarded with operationId so the success
                    // branch below can store them and complete the operation.
                    val deviceListAndLimit = getDeviceUseCase.requestDeviceList()
                    val devices = deviceListAndLimit.devices
                    superMachine.process(GetUsersDevicesSuccess(
                        devices,
                        deviceListAndLimit.deviceLimit,
                        operationId
                    ))
                } catch (throwable: UseCaseUnionException) {
                    logger.debug("UseCaseException")
                    // The union is checked field by field in a fixed order: use-case exception
                    // first, then common client exception, then common server exception. Only the
                    // first non-null field decides the branch, even if more than one is set.
                    when {
                        throwable.useCaseException != null -> {
                            logger.debug("LUCAHE - Use case exception ${throwable.useCaseException}")
                            failureHandler(throwable)
                        }
                        // Only a NetworkException starts network recovery and reports a failure.
                        // Any other client exception is only logged in this branch, and no failure
                        // action is dispatched for it.
                        throwable.commonClientException != null -> {
                            logger.debug("LUCAHE - Common client exception ${throwable.commonClientException}")
                            if (throwable.commonClientException is CommonClientException.NetworkException) {
                                // This launch is a child of the running job. The network-failure
                                // processor therefore runs in parallel, while failureHandler is
                                // called right away without waiting for it.
                                launch { networkFailureProcessor(this@handleDeviceOperationAction) }
                                failureHandler(throwable)
                            }
                        }
                        else -> {
                            // Reaching else means neither the use-case nor the client field was
                            // set. If the server field is null too, the RuntimeException is thrown
                            // from inside a catch block. The sibling catch clauses do not
                            // intercept it, so it ends the job, and the completion handler
                            // receives it.
                            val commonServerException = throwable.commonServerException
                                ?: throw RuntimeException("Unexpected!")
                            logger.debug("LUCAHE - Common server exception $commonServerException")
                            // Each server exception type picks which recovery processor to launch
                            // in parallel. ServerNotReadyYet only logs. The branches that do not
                            // throw all continue to failureHandler below.
                            when (commonServerException) {
                                is CommonServerException.AuthorizationException -> throw NotImplementedError()
                                is CommonServerException.DeviceRemovedBannedOrNeverExisted -> {
                                    logger.debug("Device removed or banned received! Resetting device!")
                                    launch { resetDeviceProcessor(this@handleDeviceOperationAction) }
                                }
                                is CommonServerException.DeviceValidationFailed -> throw NotImplementedError()
                                is CommonServerException.GeneralServerException -> {
                                    logger.debug("General server exception")
                                    launch { serverFailureProcessor(this@handleDeviceOperationAction) }
                                }
                                is CommonServerException.InvalidRequestException -> throw NotImplementedError()
                                is CommonServerException.ServerNotReadyYet -> logger.error("Server was not ready")
                                is CommonServerException.ServerThrottling -> {
                                    launch { busyServersMessageProcessor(this@handleDeviceOperationAction) }
                                }
                            }
                            // This runs after the recovery for the server exception has been
                            // launched, so a failure for the operation is reported for every
                            // server case that gets this far, ServerNotReadyYet included.
                            failureHandler(throwable)
                        }
                    }
                } catch (e: EvriNorSerializationException) {
                    // A serialization error launches recovery and reports a failure for this
                    // operation.
                    launch { serializationFailureProcessor(this@handleDeviceOperationAction) }
                    superMachine.process(GetUsersDevicesFailure(operationId, e.message))
                } catch (cancellationException: CancellationException) {
                    logger.debug("CancellationException")
                } catch (throwable: Exception) {
                    logger.debug("Unhandled exception in launchUseCaseAndHandleExceptions: $throwable")
                    logger.warn("LAUNCH AND HANDLE EXPECTS EXCEPTION UNION, check if use case is throwing something different")
                    throwable.printStackTrace()
                    logger.warn("Stack trace end")
                    throw throwable
                }
            }
            // The completion callback is not a suspend function, so it starts a new coroutine
            // before calling the suspending failureHandler. A null argument means normal
            // completion and does nothing. Cancellation only logs. For any other throwable,
            // failureHandler runs only when that throwable is a UseCaseUnionException; otherwise
            // it is only logged.
            job.invokeOnCompletion { throwable ->
                if (throwable != null) {
                    if (throwable is CancellationException) {
                        logger.debug("Job cancelled")
                        return@invokeOnCompletion
                    }
                    logger.debug("JOB COMPLETED WITH EXCEPTION: $throwable")
                    launchInSubMachineScope {
                        if (throwable is UseCaseUnionException) {
                            failureHandler(throwable)
                        }
                    }
                }
            }
            // Only operations changes here. userDevices stays as it was until
            // GetUsersDevicesSuccess or GetUsersDevicesFailure arrives.
            substate.copy(
                operations = operations
            )
        }

        is GetUsersDevicesSuccess -> {
            // A null devices list maps to null and is stored as such. Each name is parsed as an
            // encrypted envelope and decrypted with the sync key. Example: a device named Laptop
            // in plain text is not envelope JSON, so parsing throws and the catch keeps "Laptop".
            // It also dispatches RenameDevice(id, "Laptop"). That rename uploads an envelope, its
            // success requests the list again, and the next pass decrypts the name to Laptop.
            val decryptedDevices = identityAction.devices?.map { device ->
                val potentiallyEncryptedName = device.name
                val deviceName = try {
                    val jsonEncryptedData = potentiallyEncryptedName
                    // This is the same envelope type, with String payload and NoAssociatedData,
                    // that RenameDevice serialises. So only names written by that branch can be
                    // parsed here.
                    val encryptedData = cryptoJson.decodeFromString(SymmetricAuthenticatedEncryptionData.serializer(String.serializer(), NoAssociatedData.serializer()), jsonEncryptedData)
                    val associatedData = encryptedData.associatedData
                    val usersSymKey =
                        clientKeyManagement.provideSyncSymmetricKey()!!
                    // The associated-data bytes stored in the envelope are passed back as the
                    // additional data, so they must equal the bytes used when encrypting. Any
                    // exception from this call or the decoding steps around it lands in the catch
                    // below.
                    val decrypted = AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                        encryptedData.encryptedData.data,
                        encryptedData.associatedData.data,
                        encryptedData.nonce.read(),
                        usersSymKey.data
                    )

                    // The plaintext is the JSON encoding of the name, not the bare name. For
                    // example, the bytes of "\"Laptop\"" are turned back into text and then parsed
                    // as a JSON string to give Laptop.
                    val deserialized = decrypted.decodeFromUByteArray()
                    val actualValue = cryptoJson.decodeFromString(
                        String.serializer(),
                        deserialized
                    )
                    // The associated data is also parsed as NoAssociatedData. A parse failure here
                    // sends the device into the rename fallback as well, but the parsed value
                    // itself is dropped; only the name, the first element of the pair, is kept.
                    val actualAssociatedData = associatedData.data.decodeFromUByteArray()
                    val actualAssociatedDataValue = cryptoJson.decodeFromString(NoAssociatedData.serializer(), actualAssociatedData)
                    Pair(actualValue, actualAssociatedDataValue)
                } catch (ex: Exception) {
                    // Name could not be decrypted, rename the device so the name gets stored encrypted
                    launchInSubMachineScope {
                        // One RenameDevice is dispatched per device whose name failed to decrypt.
                        // Each rename registers its own MODIFYING_DEVICE operation and triggers
                        // its own list refresh on success.
                        superMachine.process(RenameDevice(device.deviceId, device.name))
                    }

                    Pair(device.name, NoAssociatedData)
                }
                // Only the name is replaced; every other field of the device is kept as received.
                device.copy(name = deviceName.first)
            }
            // The device limit from the same response is stored alongside the list, and the
            // operation created by GetUsersDevices is marked SUCCESS with the shared success text.
            substate.copy(
                userDevices = decryptedDevices,
                userDeviceLimit = identityAction.deviceLimit,
                operations = substate.operations.completeOperation(identityAction.operationId, OperationStatus.SUCCESS, EvriNorStrings.commonStrings.success)
            )
        }

        is GetUsersDevicesFailure -> substate.copy(
            userDevices = emptyList(),
            operations = substate
                .operations
                .completeOperation(identityAction.operationId,
                    OperationStatus.FAILURE,
                    identityAction.failureReason ?: "Unknown")
        )
        // Unlike GetUsersDevices, no operation is registered. Results are reported without an id,
        // and this branch returns the substate unchanged.
        GetUsersDevicesLimit -> {
            // The error mapping is the same as for the device list, but failures are reported as
            // GetUsersDevicesLimitFailure, which carries only the message. That action leaves the
            // substate as it is.
            val failureHandler: suspend (UseCaseUnionException) -> Unit = {
                when {
                    it.useCaseException != null -> {
                        when (it.useCaseException as GetDevicesUseCase.GetDevicesUseCaseExceptions) {
                            is GetDevicesUseCase.UserDoesntExist -> {
                                launchInSubMachineScope { resetDeviceProcessor(this@handleDeviceOperationAction) }
                                emptyList<Device>()
                            }
                        }
                    }
                    it.commonClientException != null -> emptyList<Device>()
                    it.commonServerException != null -> emptyList<Device>()
                    else -> throw RuntimeException("Unexpected!")
                }
                superMachine.process(GetUsersDevicesLimitFailure(it.message))
            }

            val job = launchInSubMachineScope {
                try {
                    // The limit is always present in the result; devices may be absent, and the
                    // success branch keeps the current list when they are.
                    val userDeviceLimitAndMaybeDevices = getDeviceUseCase.requestDevicesLimit()
                    val devices = userDeviceLimitAndMaybeDevices.devices
                    superMachine.process(GetUsersDevicesLimitSuccess(
                        devices,
                        userDeviceLimitAndMaybeDevices.limit
                    ))
                } catch (throwable: UseCaseUnionException) {
                    logger.debug("UseCaseException")
                    when {
                        throwable.useCaseException != null -> {
                            logger.debug("LUCAHE - Use case exception ${throwable.useCaseException}")
                            failureHandler(throwable)
                        }
                        throwable.commonClientException != null -> {
                            logger.debug("LUCAHE - Common client exception ${throwable.commonClientException}")
                            if (throwable.commonClientException is CommonClientException.NetworkException) {
                                launch { networkFailureProcessor(this@handleDeviceOperationAction) }
                                failureHandler(throwable)
                            }
                        }
                        else -> {
                            val commonServerException = throwable.commonServerException
                                ?: throw RuntimeException("Unexpected!")
                            logger.debug("LUCAHE - Common server exception $commonServerException")
                            when (commonServerException) {
                                is CommonServerException.AuthorizationException -> throw NotImplementedError()
                                is CommonServerException.DeviceRemovedBannedOrNeverExisted -> {
                                    logger.debug("Device removed or banned received! Resetting device!")
                                    launch { resetDeviceProcessor(this@handleDeviceOperationAction) }
                                }
                                is CommonServerException.DeviceValidationFailed -> throw NotImplementedError()
                                is CommonServerException.GeneralServerException -> {
                                    logger.debug("General server exception")
                                    launch { serverFailureProcessor(this@handleDeviceOperationAction) }
                                }
                                is CommonServerException.InvalidRequestException -> throw NotImplementedError()
                                is CommonServerException.ServerNotReadyYet -> logger.error("Server was not ready")
                                is CommonServerException.ServerThrottling -> {
                                    launch { busyServersMessageProcessor(this@handleDeviceOperationAction) }
                                }
                            }
                            failureHandler(throwable)
                        }
                    }
                } catch (e: EvriNorSerializationException) {
                    // Unlike the device-list request, a serialization error here only launches
                    // recovery and dispatches no failure action.
                    launch { serializationFailureProcessor(this@handleDeviceOperationAction) }
                } catch (cancellationException: CancellationException) {
                    logger.debug("CancellationException")
                } catch (throwable: Exception) {
                    logger.debug("Unhandled exception in launchUseCaseAndHandleExceptions: $throwable")
                    logger.warn("LAUNCH AND HANDLE EXPECTS EXCEPTION UNION, check if use case is throwing something different")
                    throwable.printStackTrace()
                    logger.warn("Stack trace end")
                    throw throwable
                }
            }
            job.invokeOnCompletion { throwable ->
                if (throwable != null) {
                    if (throwable is CancellationException) {
                        logger.debug("Job cancelled")
                        return@invokeOnCompletion
                    }
                    logger.debug("JOB COMPLETED WITH EXCEPTION: $throwable")
                    launchInSubMachineScope {
                        if (throwable is UseCaseUnionException) {
                            failureHandler(throwable)
                        }
                    }
                }
            }
            // Nothing is stored until GetUsersDevicesLimitSuccess arrives.
            substate
        }

        is GetUsersDevicesLimitSuccess -> {
            // Decryption follows the same steps as in GetUsersDevicesSuccess. The difference is
            // the fallback: an undecryptable name is kept as is, and no rename is dispatched.
            val devices = identityAction.devices?.map { device ->
                val potentiallyEncryptedName = device.name
                val deviceName = try {
                    val jsonEncryptedData = potentiallyEncryptedName
                    val encryptedData = cryptoJson.decodeFromString(SymmetricAuthenticatedEncryptionData.serializer(String.serializer(), NoAssociatedData.serializer()), jsonEncryptedData)
                    val associatedData = encryptedData.associatedData
                    val usersSymKey =
                        clientKeyManagement.provideSyncSymmetricKey()!!
                    val decrypted = AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                        encryptedData.encryptedData.data,
                        encryptedData.associatedData.data,
                        encryptedData.nonce.read(),
                        usersSymKey.data
                    )

                    val deserialized = decrypted.decodeFromUByteArray()
                    val actualValue = cryptoJson.decodeFromString(
                        String.serializer(),
                        deserialized
                    )
                    val actualAssociatedData = associatedData.data.decodeFromUByteArray()
                    val actualAssociatedDataValue = cryptoJson.decodeFromString(NoAssociatedData.serializer(), actualAssociatedData)
                    Pair(actualValue, actualAssociatedDataValue)
                } catch (ex: Exception) {
                    // The raw stored name is kept, so names that were never encrypted show as
                    // plain text and stay unencrypted on the server.
                    Pair(device.name, NoAssociatedData)
                }
                device.copy(name = deviceName.first)
            }
            // A null device list leaves userDevices untouched, while userDeviceLimit is always
            // replaced. No operation is completed, because the request registered none.
            substate.copy(
                userDevices = devices ?: substate.userDevices,
                userDeviceLimit = identityAction.deviceLimit,
            )
        }


        is GetUsersDevicesLimitFailure -> substate

        is RenameDevice -> {
            // This registers a MODIFYING_DEVICE operation whose id is completed by
            // RenameDeviceSuccess or RenameDeviceFailure.
            val (operations, operationId) = substate.operations.addOperation(
                IdentityOperationType.MODIFYING_DEVICE
            )
            // Unlike the device-list handlers, this reports the failure with the exception message
            // only and launches no recovery of its own; recovery comes from the catch clauses in
            // the job.
            val failureHandler: suspend (UseCaseUnionException) -> Unit = {
                superMachine.process(RenameDeviceFailure(operationId, it.message))
            }
            val job = launchInSubMachineScope {
                try {
                    // If the sync key is missing, the !! throws NullPointerException. That is
                    // caught by the generic Exception clause below and rethrown, so no
                    // RenameDeviceFailure is dispatched for it.
                    val usersSymKey = clientKeyManagement.provideSyncSymmetricKey()!!
                    // The name is first JSON-encoded as a string and then turned into bytes. The
                    // list branches undo exactly these two steps after decrypting.
                    val jsonEncryptedName = cryptoJson.encodeToString(String.serializer(), identityAction.newName)
                    val preparedData = jsonEncryptedName.encodeToUByteArray()
                    // The additional data is the serialised NoAssociatedData. It is both bound
                    // into the ciphertext and stored in the envelope, so the reader can pass the
                    // same bytes back when decrypting.
                    val preparedAssociatedData = cryptoJson.encodeToString(NoAssociatedData.serializer(), NoAssociatedData).encodeToUByteArray()
                    // Each rename draws a fresh random nonce of
                    // crypto_aead_xchacha20poly1305_ietf_NPUBBYTES bytes, which is 24 for
                    // XChaCha20-Poly1305. Because of that, two renames under the same key never
                    // share a nonce. The nonce is also stored in the envelope for decryption.
                    val nonce = SymmetricAuthenticatedEncryptionNonce(
                        LibsodiumRandom.buf(crypto_aead_xchacha20poly1305_ietf_NPUBBYTES)
                    )
                    val encryptedName = SymmetricAuthenticatedEncryptionData<String, NoAssociatedData>(
                        SymmetricEncryptedData(
                            AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfEncrypt(
                                preparedData,
                                preparedAssociatedData,
                                nonce.use(),
                                usersSymKey.data
                            )
                        ),
                        AssociatedData(preparedAssociatedData),
                        nonce
                    )
                    // This envelope JSON is what gets sent to the server as the new name. It is
                    // the string that later comes back as device.name in the list branches.
                    val jsonEncryptedNameForBroadcast = cryptoJson.encodeToString(SymmetricAuthenticatedEncryptionData.serializer(String.serializer(), NoAssociatedData.serializer()), encryptedName)
                    val modifiedDevice = modifyDeviceUseCase.renameDevice(identityAction.deviceId, jsonEncryptedNameForBroadcast)
                    // If no current device is stored, the !! throws after the server has already
                    // renamed the device. The generic Exception clause then rethrows it, and no
                    // success action is sent.
                    val currentDevice = clientKeyManagement.provideCurrentDevice()!!
                    // The locally stored device is replaced with the server's version only when
                    // the renamed device is this one. Renaming another device changes only the
                    // server side.
                    if (identityAction.deviceId == currentDevice.deviceId) {
                        clientKeyManagement.updateDevice(modifiedDevice)
                    }
                    // Success is dispatched only after the server call and any local update have
                    // finished.
                    superMachine.process(RenameDeviceSuccess(operationId))
                } catch (throwable: UseCaseUnionException) {
                    logger.debug("UseCaseException")
                    when {
                        throwable.useCaseException != null -> {
                            logger.debug("LUCAHE - Use case exception ${throwable.useCaseException}")
                            failureHandler(throwable)
                        }
                        throwable.commonClientException != null -> {
                            logger.debug("LUCAHE - Common client exception ${throwable.commonClientException}")
                            if (throwable.commonClientException is CommonClientException.NetworkException) {
                                launch { networkFailureProcessor(this@handleDeviceOperationAction) }
                                failureHandler(throwable)
                            }
                        }
                        else -> {
                            val commonServerException = throwable.commonServerException
                                ?: throw RuntimeException("Unexpected!")
                            logger.debug("LUCAHE - Common server exception $commonServerException")
                            when (commonServerException) {
                                is CommonServerException.AuthorizationException -> throw NotImplementedError()
                                is CommonServerException.DeviceRemovedBannedOrNeverExisted -> {
                                    logger.debug("Device removed or banned received! Resetting device!")
                                    launch { resetDeviceProcessor(this@handleDeviceOperationAction) }
                                }
                                is CommonServerException.DeviceValidationFailed -> throw NotImplementedError()
                                is CommonServerException.GeneralServerException -> {
                                    logger.debug("General server exception")
                                    launch { serverFailureProcessor(this@handleDeviceOperationAction) }
                                }
                                is CommonServerException.InvalidRequestException -> throw NotImplementedError()
                                is CommonServerException.ServerNotReadyYet -> logger.error("Server was not ready")
                                is CommonServerException.ServerThrottling -> {
                                    launch { busyServersMessageProcessor(this@handleDeviceOperationAction) }
                                }
                            }
                            failureHandler(throwable)
                        }
                    }
                } catch (e: EvriNorSerializationException) {
                    launch { serializationFailureProcessor(this@handleDeviceOperationAction) }
                    superMachine.process(RenameDeviceFailure(operationId, e.message))
                }  catch (cancellationException: CancellationException) {
                    logger.debug("CancellationException")
                } catch (throwable: Exception) {
                    logger.debug("Unhandled exception in launchUseCaseAndHandleExceptions: $throwable")
                    logger.warn("LAUNCH AND HANDLE EXPECTS EXCEPTION UNION, check if use case is throwing something different")
                    throwable.printStackTrace()
                    logger.warn("Stack trace end")
                    throw throwable
                }

            }
            job.invokeOnCompletion { throwable ->
                if (throwable != null) {
                    if (throwable is CancellationException) {
                        logger.debug("Job cancelled")
                        return@invokeOnCompletion
                    }
                    logger.debug("JOB COMPLETED WITH EXCEPTION: $throwable")
                    launchInSubMachineScope {
                        if (throwable is UseCaseUnionException) {
                            failureHandler(throwable)
                        }
                    }
                }
            }
            substate.copy(
                operations = operations
            )
        }
        is RenameDeviceSuccess -> {
            // After a successful rename the device list is fetched again. This registers a new
            // GETTING_ALL_DEVICES operation, and its success decrypts the newly stored name.
            launchInSubMachineScope {
                superMachine.process(GetUsersDevices)
            }
            substate.copy(
                operations = substate
                    .operations
                    .completeOperation(
                        identityAction.operationId,
                        OperationStatus.SUCCESS,
                        EvriNorStrings.commonStrings.success)
            )
        }
        is RenameDeviceFailure -> {
            // This ends the MODIFYING_DEVICE operation as FAILURE, with a fixed fallback text when
            // the failure carries no message.
            substate.copy(
                operations = substate
                    .operations
                    .completeOperation(
                        identityAction.operationId,
                        OperationStatus.FAILURE,
                        identityAction.failureReason ?: "Unknown failure when renaming device")
            )

        }

        is RemoveDevice -> {
            // This registers a REMOVING_DEVICE operation whose id is completed by
            // RemoveDeviceSuccess or RemoveDeviceFailure.
            val (operations, operationId) = substate.operations.addOperation(
                IdentityOperationType.REMOVING_DEVICE
            )
            // A failure is reported with the exception message only; recovery is launched from the
            // catch clauses in the job.
            val failureHandler: suspend (UseCaseUnionException) -> Unit = {
                superMachine.process(RemoveDeviceFailure(operationId, it.message))
            }
            val job = launchInSubMachineScope {
                try {
                    // The device is removed by id, and success is dispatched only after the use
                    // case returns without throwing.
                    modifyDeviceUseCase.removeDevice(identityAction.deviceId)
                    superMachine.process(RemoveDeviceSuccess(operationId))
                } catch (throwable: UseCaseUnionException) {
                    logger.debug("UseCaseException")
                    when {
                        throwable.useCaseException != null -> {
                            logger.debug("LUCAHE - Use case exception ${throwable.useCaseException}")
                            failureHandler(throwable)
                        }
                        throwable.commonClientException != null -> {
                            logger.debug("LUCAHE - Common client exception ${throwable.commonClientException}")
                            if (throwable.commonClientException is CommonClientException.NetworkException) {
                                launch { networkFailureProcessor(this@handleDeviceOperationAction) }
                                failureHandler(throwable)
                            }
                        }
                        else -> {
                            val commonServerException = throwable.commonServerException
                                ?: throw RuntimeException("Unexpected!")
                            logger.debug("LUCAHE - Common server exception $commonServerException")
                            when (commonServerException) {
                                is CommonServerException.AuthorizationException -> throw NotImplementedError()
                                is CommonServerException.DeviceRemovedBannedOrNeverExisted -> {
                                    logger.debug("Device removed or banned received! Resetting device!")
                                    launch { resetDeviceProcessor(this@handleDeviceOperationAction) }
                                }
                                is CommonServerException.DeviceValidationFailed -> throw NotImplementedError()
                                is CommonServerException.GeneralServerException -> {
                                    logger.debug("General server exception")
                                    launch { serverFailureProcessor(this@handleDeviceOperationAction) }
                                }
                                is CommonServerException.InvalidRequestException -> throw NotImplementedError()
                                is CommonServerException.ServerNotReadyYet -> logger.error("Server was not ready")
                                is CommonServerException.ServerThrottling -> {
                                    launch { busyServersMessageProcessor(this@handleDeviceOperationAction) }
                                }
                            }
                            failureHandler(throwable)
                        }
                    }
                } catch (e: EvriNorSerializationException) {
                    launch { serializationFailureProcessor(this@handleDeviceOperationAction) }
                    superMachine.process(RemoveDeviceFailure(operationId, e.message))
                } catch (cancellationException: CancellationException) {
                    logger.debug("CancellationException")
                } catch (throwable: Exception) {
                    logger.debug("Unhandled exception in launchUseCaseAndHandleExceptions: $throwable")
                    logger.warn("LAUNCH AND HANDLE EXPECTS EXCEPTION UNION, check if use case is throwing something different")
                    throwable.printStackTrace()
                    logger.warn("Stack trace end")
                    throw throwable
                }
            }
            job.invokeOnCompletion { throwable ->
                if (throwable != null) {
                    if (throwable is CancellationException) {
                        logger.debug("Job cancelled")
                        return@invokeOnCompletion
                    }
                    logger.debug("JOB COMPLETED WITH EXCEPTION: $throwable")
                    launchInSubMachineScope {
                        if (throwable is UseCaseUnionException) {
                            failureHandler(throwable)
                        }
                    }
                }
            }
            substate.copy(
                operations = operations
            )
        }
        is RemoveDeviceSuccess -> {
            // The list is refreshed after removal so userDevices no longer contains the removed
            // device. This refresh registers its own operation.
            launchInSubMachineScope {
                superMachine.process(GetUsersDevices)
            }
            substate.copy(
                operations = substate
                    .operations
                    .completeOperation(
                        identityAction.operationId,
                        OperationStatus.SUCCESS,
                        EvriNorStrings.commonStrings.success)
            )
        }
        is RemoveDeviceFailure -> {
            // This ends the REMOVING_DEVICE operation as FAILURE, with a fixed fallback text when
            // no message is present.
            substate.copy(
                operations = substate
                    .operations
                    .completeOperation(
                        identityAction.operationId,
                        OperationStatus.FAILURE,
                        identityAction.failureReason ?: "Unknown failure when removing device")
            )

        }
        // Renews the ticket of the current device. No operation is registered and nothing is
        // dispatched on success; the result is only stored through updateEvriNorTicket.
        RequestNewTicket -> {
            // Switches on the underlying exception rather than on the union fields. Network,
            // general server, throttling, not-ready and device-removed cases do nothing here, and
            // any type not listed is rethrown.
            val failureHandler: suspend (UseCaseUnionException) -> Unit = {
                when(val exception = it.exception){
                    is RefreshEvriNorTicketUseCase.RefreshEvriNorTicketUseCaseExceptions -> {
                        // Both UserBanned and UserDoesntExist launch a device reset in a separate
                        // coroutine, so the handler returns without waiting for the reset.
                        when(exception){
                            is RefreshEvriNorTicketUseCase.StoredDeviceMismatchException -> TODO()
                            is RefreshEvriNorTicketUseCase.UserBanned -> launchInSubMachineScope { resetDeviceProcessor(this@handleDeviceOperationAction) }
                            is RefreshEvriNorTicketUseCase.UserDoesntExist -> launchInSubMachineScope { resetDeviceProcessor(this@handleDeviceOperationAction) }
                            is RefreshEvriNorTicketUseCase.UserLocked -> TODO()
                        }
                    }
                    is CommonClientException.NetworkException,
                    is CommonServerException.GeneralServerException,
                    is CommonServerException.ServerThrottling,
                    is CommonServerException.ServerNotReadyYet,
                    is CommonServerException.DeviceRemovedBannedOrNeverExisted -> {
                        // These are already handled by the use case exception handling
                    }
                    else -> throw exception
                }

            }

            val job = launchInSubMachineScope {
                try {
                    // The stored current device is sent to the use case, and the refreshed device
                    // it returns is what updateEvriNorTicket stores.
                    val device = clientKeyManagement.provideCurrentDevice()!!
                    val refreshedDevice = clientRefreshEvriNorTicketUseCase.requestNewEvriNorTicket(device)
                    clientKeyManagement.updateEvriNorTicket(refreshedDevice)
                } catch (throwable: UseCaseUnionException) {
                    logger.debug("UseCaseException")
                    when {
                        throwable.useCaseException != null -> {
                            logger.debug("LUCAHE - Use case exception ${throwable.useCaseException}")
                            failureHandler(throwable)
                        }
                        throwable.commonClientException != null -> {
                            logger.debug("LUCAHE - Common client exception ${throwable.commonClientException}")
                            if (throwable.commonClientException is CommonClientException.NetworkException) {
                                launch { networkFailureProcessor(this@handleDeviceOperationAction) }
                                failureHandler(throwable)
                            }
                        }
                        else -> {
                            val commonServerException = throwable.commonServerException
                                ?: throw RuntimeException("Unexpected!")
                            logger.debug("LUCAHE - Common server exception $commonServerException")
                            when (commonServerException) {
                                is CommonServerException.AuthorizationException -> throw NotImplementedError()
                                is CommonServerException.DeviceRemovedBannedOrNeverExisted -> {
                                    logger.debug("Device removed or banned received! Resetting device!")
                                    launch { resetDeviceProcessor(this@handleDeviceOperationAction) }
                                }
                                is CommonServerException.DeviceValidationFailed -> throw NotImplementedError()
                                is CommonServerException.GeneralServerException -> {
                                    logger.debug("General server exception")
                                    launch { serverFailureProcessor(this@handleDeviceOperationAction) }
                                }
                                is CommonServerException.InvalidRequestException -> throw NotImplementedError()
                                is CommonServerException.ServerNotReadyYet -> logger.error("Server was not ready")
                                is CommonServerException.ServerThrottling -> {
                                    launch { busyServersMessageProcessor(this@handleDeviceOperationAction) }
                                }
                            }
                            failureHandler(throwable)
                        }
                    }
                } catch (e: EvriNorSerializationException) {
                    // A serialization error only launches recovery. Since no operation exists for
                    // this request, nothing is completed or reported.
                    launch { serializationFailureProcessor(this@handleDeviceOperationAction) }
                } catch (cancellationException: CancellationException) {
                    logger.debug("CancellationException")
                } catch (throwable: Exception) {
                    logger.debug("Unhandled exception in launchUseCaseAndHandleExceptions: $throwable")
                    logger.warn("LAUNCH AND HANDLE EXPECTS EXCEPTION UNION, check if use case is throwing something different")
                    throwable.printStackTrace()
                    logger.warn("Stack trace end")
                    throw throwable
                }
            }
            job.invokeOnCompletion { throwable ->
                if (throwable != null) {
                    if (throwable is CancellationException) {
                        logger.debug("Job cancelled")
                        return@invokeOnCompletion
                    }
                    logger.debug("JOB COMPLETED WITH EXCEPTION: $throwable")
                    launchInSubMachineScope {
                        if (throwable is UseCaseUnionException) {
                            failureHandler(throwable)
                        }
                    }
                }
            }

            // The substate is returned unchanged, because a ticket renewal leaves no trace in
            // IdentityState.
            substate
        }

    }
}

/**
 * Sends the shared SerializationFailure action to the super machine and suspends until process
 * returns.
 */
suspend fun SubMachine<*>.sendSerializationFailure() {
    this.superMachine.process(SerializationFailure)
}

// Reports a cancelled use case job to the failure handler
suspend fun handleCoroutineCancelled(it: Throwable, failureHandlerBlock: suspend (UseCaseUnionException) -> Unit) {
    // The incoming throwable is only printed. The handler always receives a fresh
    // CoroutineCancelledException wrapped as a union, so the same handler type serves both
    // cancellation and use-case failures.
    it.printStackTrace()
    failureHandlerBlock(
        CommonClientException.CoroutineCancelledException("Job in launchUseCaseAndHandleExceptions cancelled")
            .toUseCaseUnionException()
    )
}

/**
 * Sends NetworkFailure to the super machine, tagged with the operation id given by the caller.
 */
suspend fun SubMachine<*>.sendNetworkFailure(operationId: UInt) {
    superMachine.process(NetworkFailure(operationId))
}

/**
 * Sends the ResetDevice action to the super machine; the reset itself is carried out by whatever
 * handles that action there.
 */
suspend fun SubMachine<*>.sendResetDevice() {
    superMachine.process(ResetDevice)
}

/**
 * Sends ServerFailure to the super machine, tagged with the caller's operation id.
 */
suspend fun SubMachine<*>.sendServerFailure(operationId: UInt) {
    superMachine.process(ServerFailure(operationId))
}

/**
 * Shows a fixed ad hoc message through the super machine. The text is not taken from
 * EvriNorStrings, unlike the operation status texts above.
 */
suspend fun SubMachine<*>.sendBusyMessage() {
    superMachine.process(ShowAdHocMessage("Servers are busy"))
}

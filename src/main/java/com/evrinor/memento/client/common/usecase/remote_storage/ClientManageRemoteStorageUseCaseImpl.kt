/*
 * Manages the user's remote storage provider records on the server: adding, listing, renaming and
 * deleting them, and fetching the hash of the whole set. Each method runs the same request path:
 * choose the server address and signing key by environment type, send the request with both
 * attached as attributes, read the body as SignedData<Result>, verify the signature, then return
 * the expected Success payload or throw the failure's exception. Records travel encrypted under
 * the sync symmetric key from ClientKeyManagement. Each request runs inside retryBlock, and the
 * last function binds the class as a Kodein singleton.
 */
package com.evrinor.memento.client.common.usecase.remote_storage

import com.evrinor.common.architecture.HasHttpClient
import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.common.components.SERVER_ADDRESS_ATTRIBUTE_KEY
import com.evrinor.common.components.SERVER_PUBLIC_KEY_ATTRIBUTE_KEY
import com.evrinor.common.model.general.CommonServerFailure
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.Success
import com.evrinor.common.model.general.TransmittableHash
import com.evrinor.common.model.general.UseCaseFailure
import com.evrinor.common.util.retryBlock
import com.evrinor.crypto.ppe.aead.NoAssociatedData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryption
import com.evrinor.crypto.ppe.hash.HashedData
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.memento.common.endpoints.endpoints.MementoServerEndpoints
import com.evrinor.memento.common.usecase.remote_storage.AddRemoteStorageRequest
import com.evrinor.memento.common.usecase.remote_storage.EncryptedProvidersRecordsCollection
import com.evrinor.memento.common.usecase.remote_storage.EncryptedRemoteStorageProviderRecord
import com.evrinor.memento.common.usecase.remote_storage.ManageRemoteStorageCredentialsUseCase
import com.evrinor.memento.common.usecase.remote_storage.RegisteredProviderCredentialsIdAndCurrentHash
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import com.evrinor.memento.common.usecase.remote_storage.UpdateRemoteStorageRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * The httpClient parameter overrides the HasHttpClient property, while the two management
 * components are held privately and queried again on every call rather than cached.
 */
class ClientManageRemoteStorageUseCaseImpl(
    private val clientKeyManagement: ClientKeyManagement,
    override val httpClient: HttpClient,
    private val knownServerManagement: KnownServerManagement,

): HasHttpClient, ManageRemoteStorageCredentialsUseCase.ManageRemoteStorageCredentialsUseCaseClient {
    /**
     * Encrypts the record once, before the retry loop, so every attempt posts the same ciphertext
     * and body; the result is the id and current hash taken from the server's Success payload.
     */
    override suspend fun addRemoteStorageProvider(remoteStorageProvider: RemoteStorageProviderRecord): RegisteredProviderCredentialsIdAndCurrentHash {
        // Both lookups use !!, so a missing current device or missing sync key throws
        // NullPointerException here, before any network traffic.
        val userId = clientKeyManagement.provideCurrentDevice()!!.userId
        val symmetricKey = clientKeyManagement.provideSyncSymmetricKey()!!
        // A shareable record is sent as given; otherwise a copy keeps the first two constructor
        // fields and sets the third to null before encryption.
        val providerRecord = if (remoteStorageProvider.shareable) {
            remoteStorageProvider
        } else {
            //If not shareable nuke all secrets
            remoteStorageProvider.copy(remoteStorageProvider.component1(), remoteStorageProvider.component2(), null)
        }

        // NoAssociatedData means the ciphertext is not bound to the user id or to the request it
        // travels in.
        val encryptedProviderCredentials =
            SymmetricAuthenticatedEncryption.encrypt(
                data = providerRecord,
                associatedData = NoAssociatedData,
                key = symmetricKey
            )
        // Only this wrapper around the ciphertext goes into the request body, so the server
        // receives no plaintext provider fields.
        val encryptedCredentialsRecord = EncryptedRemoteStorageProviderRecord(encryptedProviderCredentials)

        // The predicate answers true for every exception and the final block rethrows the
        // exception it receives unchanged; the trailing !! turns a null result from retryBlock
        // into a NullPointerException.
        return retryBlock(
            executionBlock = {
                val mementoEnvironment = knownServerManagement.mementoEnvironment
                val routeEntry = MementoServerEndpoints.MementoUserEndpoints.MementoRemoteStorageEndpoints.addRemoteStorage
                // Server address and the public key its responses are signed with
                val (serverAddress, serverPublicKey) = when (mementoEnvironment.environmentType) {
                    // The environment type decides which server pair is used, and the pair is
                    // destructured into address and public key; the same three-way choice is
                    // repeated in every method below.
                    KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                    KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                    KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
                }
                val response: HttpResponse = httpClient.post(routeEntry.withHost(serverAddress)) {
                    // The body pairs the user id with the encrypted record and is sent as JSON.
                    setBody(AddRemoteStorageRequest(userId, encryptedCredentialsRecord))
                    contentType(ContentType.Application.Json)
                    // The expected signing key and the address are stored as request attributes
                    // under these keys, so they are available to anything in the client that reads
                    // them during the call.
                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                }
                val signedResult = response.body<SignedData<Result>>()
                val result = try {
                    // The payload string is returned only if the signature checks out against
                    // serverPublicKey, and only then is it decoded as Result with cryptoJson_2.
                    cryptoJson_2.decodeFromString<Result>(
                        CryptoSignature.verifyAndReturnDataAsString(signedResult, serverPublicKey)
                    )
                } catch (failed: CryptoSignatureValidationFailed) {
                    // Report the failed key chain and verify again with the key returned for it
                    val newPublicKey = mementoEnvironment.reportChainFailure(serverAddress, serverPublicKey)
                    // The same response is verified again with the key returned by
                    // reportChainFailure, without resending the request; if this check also fails,
                    // the exception leaves the block and reaches retryBlock.
                    cryptoJson_2.decodeFromString<Result>(
                        CryptoSignature.verifyAndReturnDataAsString(signedResult, newPublicKey)
                    )
                }

                return@retryBlock when (result) {
                    is Success -> {
                        // A Success whose data is not the expected type is treated as an error and
                        // throws RuntimeException.
                        when (val data = result.data) {
                            is RegisteredProviderCredentialsIdAndCurrentHash -> data
                            else -> throw RuntimeException("Unexpected type ${result}")
                        }
                    }

                    is CommonServerFailure -> {
                        // The server-side failure is printed and its carried exception is thrown,
                        // which hands it to the retry predicate.
                        println(result.exception)
                        throw result.exception
                    }

                    is UseCaseFailure -> {
                        // Use case failures are printed with a banner line and then thrown the
                        // same way as server failures.
                        println("Use case exception !!! ------------------------------------------------------------------- !!!")
                        println(result.exception)
                        throw result.exception
                    }

                }
            },
            shouldRetryOnException = { true },
            finalExceptionBlock = { throw it }
        )!!
    }

    /**
     * Returns a map from each record key on the server to its decrypted record; an empty
     * collection from the server yields an empty map.
     */
    override suspend fun retrieveRemoteStorageProviders(): Map<String, RemoteStorageProviderRecord> {
        // Decryption happens inside the retried block, so a record that fails to decrypt fails
        // the whole fetch, not just that record.
        val providersCredentials = retryBlock(
            executionBlock = {
                val mementoEnvironment = knownServerManagement.mementoEnvironment
                val routeEntry = MementoServerEndpoints.MementoUserEndpoints.MementoRemoteStorageEndpoints.getAllRemoteStorageCredentials
                    .arguments("userId" to clientKeyManagement.provideCurrentDevice()!!.userId.id)
                // Server address and the public key its responses are signed with
                val (serverAddress, serverPublicKey) = when (mementoEnvironment.environmentType) {
                    // Server selection here matches the other methods; the user id in the route is
                    // read again on each attempt, inside the block.
                    KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                    KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                    KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
                }
                val response = httpClient.get(routeEntry.withHost(serverAddress)) {
                    // The GET carries no body, only the two attributes used for the response
                    // checks.
                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                }
                val signedResult = response.body<SignedData<Result>>()
                val result = try {
                    cryptoJson_2.decodeFromString<Result>(
                        CryptoSignature.verifyAndReturnDataAsString(signedResult, serverPublicKey)
                    )
                } catch (failed: CryptoSignatureValidationFailed) {
                    // Report the failed key chain and verify again with the key returned for it
                    val newPublicKey = mementoEnvironment.reportChainFailure(serverAddress, serverPublicKey)
                    cryptoJson_2.decodeFromString<Result>(
                        CryptoSignature.verifyAndReturnDataAsString(signedResult, newPublicKey)
                    )
                }

                val encryptedProviders = when (result) {
                    is Success -> {
                        // Only an EncryptedProvidersRecordsCollection is accepted as the payload;
                        // any other Success type throws.
                        when (val data = result.data) {
                            is EncryptedProvidersRecordsCollection -> data
                            else -> throw RuntimeException("Unexpected type ${result}")
                        }
                    }

                    is CommonServerFailure -> {
                        // Failures are printed and thrown, so they reach
                        // providersCredentialsRetryPredicate and possibly
                        // mapProvidersCredentialsException.
                        println(result.exception)
                        throw result.exception
                    }

                    is UseCaseFailure -> {
                        println("Use case exception !!! ------------------------------------------------------------------- !!!")
                        println(result.exception)
                        throw result.exception
                    }

                }
                return@retryBlock encryptedProviders.records.map { singleEncryptedProviderRecord ->
                    val (unencryptedProvider, _) = SymmetricAuthenticatedEncryption.decrypt(
                        encryptedData = singleEncryptedProviderRecord.value.credentials,
                        key = clientKeyManagement.provideSyncSymmetricKey()!!
                    )
                    // Each pair keeps the server's key next to the decrypted record; because the
                    // source is itself keyed, associateBy sees each key once, so no record is
                    // dropped. The sync key is fetched again for every record, and a missing key
                    // throws.
                    return@map Pair(singleEncryptedProviderRecord.key, unencryptedProvider)
                }.associateBy({ it.first }, { it.second })
            },
            shouldRetryOnException = ::providersCredentialsRetryPredicate,
            finalExceptionBlock = ::mapProvidersCredentialsException
        )!!
        // The !! above guarantees a non-null map; failures that remain after retries have already
        // been thrown by mapProvidersCredentialsException.
        return providersCredentials
    }

    /**
     * Deletes the record named by providerCredentialsId for the current user and returns the hash
     * the server reports in its Success payload.
     */
    override suspend fun deleteRemoteStorageProviderRecord(providerCredentialsId: String): HashedData {
        val userId = clientKeyManagement.provideCurrentDevice()!!.userId
        // The user id is captured once before the loop, so every attempt targets the same route;
        // all exceptions are retried and the last one is rethrown unchanged.
        val hash = retryBlock(
            executionBlock = {
                val mementoEnvironment = knownServerManagement.mementoEnvironment
                val routeEntry = MementoServerEndpoints.MementoUserEndpoints.MementoRemoteStorageEndpoints.deleteRecords.arguments("userId" to userId.id).arguments("storageId" to providerCredentialsId)
                // Server address and the public key its responses are signed with
                val (serverAddress, serverPublicKey) = when (mementoEnvironment.environmentType) {
                    KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                    KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                    KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
                }
                val response: HttpResponse = httpClient.delete(routeEntry.withHost(serverAddress)) {
                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                }
                val signedResult = response.body<SignedData<Result>>()
                val result = try {
                    cryptoJson_2.decodeFromString<Result>(
                        CryptoSignature.verifyAndReturnDataAsString(signedResult, serverPublicKey)
                    )
                } catch (failed: CryptoSignatureValidationFailed) {
                    // Report the failed key chain and verify again with the key returned for it
                    val newPublicKey = mementoEnvironment.reportChainFailure(serverAddress, serverPublicKey)
                    cryptoJson_2.decodeFromString<Result>(
                        CryptoSignature.verifyAndReturnDataAsString(signedResult, newPublicKey)
                    )
                }

                return@retryBlock when (result) {
                    is Success -> {
                        // The server must answer with a TransmittableHash; any other payload
                        // throws.
                        when (val data = result.data) {
                            is TransmittableHash -> data
                            else -> throw RuntimeException("Unexpected type ${result}")
                        }
                    }

                    is CommonServerFailure -> {
                        println(result.exception)
                        throw result.exception
                    }

                    is UseCaseFailure -> {
                        println("Use case exception !!! ------------------------------------------------------------------- !!!")
                        println(result.exception)
                        throw result.exception
                    }
                }
            },
            shouldRetryOnException = { true },
            finalExceptionBlock = { throw it }
        )!!
        // Only the inner HashedData is returned, not the TransmittableHash wrapper.
        return hash.hash
    }

    /**
     * Replaces the stored record with id storageProviderId by a freshly encrypted copy of the
     * given record, which is prepared the same way as in addRemoteStorageProvider, and returns the
     * hash the server reports.
     */
    override suspend fun renameRemoteStorageProviderRecord(
        storageProviderId: String,
        remoteStorageProvider: RemoteStorageProviderRecord
    ): HashedData {
        val userId = clientKeyManagement.provideCurrentDevice()!!.userId
        val symmetricKey = clientKeyManagement.provideSyncSymmetricKey()!!
        // Same secret-stripping rule as when adding: only shareable records keep their third
        // field.
        val providerRecord = if (remoteStorageProvider.shareable) {
            remoteStorageProvider
        } else {
            //If not shareable nuke all secrets
            remoteStorageProvider.copy(remoteStorageProvider.component1(), remoteStorageProvider.component2(), null)
        }

        val encryptedProviderCredentials =
            SymmetricAuthenticatedEncryption.encrypt(
                data = providerRecord,
                associatedData = NoAssociatedData,
                key = symmetricKey
            )
        val encryptedCredentialsRecord = EncryptedRemoteStorageProviderRecord(encryptedProviderCredentials)

        // Unlike add and delete, this retry loop uses renameRecordRetryPredicate to choose which
        // failures to retry and renameRecordExceptionMapper to handle the final one.
        val hash = retryBlock(executionBlock = {
            val mementoEnvironment = knownServerManagement.mementoEnvironment
            val routeEntry = MementoServerEndpoints.MementoUserEndpoints.MementoRemoteStorageEndpoints.updateStorage.arguments("userId" to userId.id).arguments("storageId" to storageProviderId)
            // Server address and the public key its responses are signed with
            val (serverAddress, serverPublicKey) = when (mementoEnvironment.environmentType) {
                KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
            }
            val response = httpClient.patch(routeEntry.withHost(serverAddress)) {
                // The PATCH body holds the user id and the whole re-encrypted record, not just a
                // new name.
                setBody(UpdateRemoteStorageRequest(userId, encryptedCredentialsRecord))
                contentType(ContentType.Application.Json)
                attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
            }
            val signedResult = response.body<SignedData<Result>>()
            val result = try {
                // Signature handling is identical to the other methods, including the single
                // re-verification after reportChainFailure.
                cryptoJson_2.decodeFromString<Result>(
                    CryptoSignature.verifyAndReturnDataAsString(signedResult, serverPublicKey)
                )
            } catch (failed: CryptoSignatureValidationFailed) {
                // Report the failed key chain and verify again with the key returned for it
                val newPublicKey = mementoEnvironment.reportChainFailure(serverAddress, serverPublicKey)
                cryptoJson_2.decodeFromString<Result>(
                    CryptoSignature.verifyAndReturnDataAsString(signedResult, newPublicKey)
                )
            }

            return@retryBlock when (result) {
                is Success -> {
                    when (val data = result.data) {
                        is TransmittableHash -> data
                        else -> throw RuntimeException("Unexpected type ${result}")
                    }
                }

                is CommonServerFailure -> {
                    println(result.exception)
                    throw result.exception
                }

                is UseCaseFailure -> {
                    println("Use case exception !!! ------------------------------------------------------------------- !!!")
                    println(result.exception)
                    throw result.exception
                }
            }
        },
            shouldRetryOnException = ::renameRecordRetryPredicate,
            finalExceptionBlock = ::renameRecordExceptionMapper
        )!!
        // As with delete, only the inner HashedData is handed back to the caller.
        return hash.hash
    }

    /**
     * Fetches the hash the server currently holds for all of this user's records and returns the
     * TransmittableHash itself, unlike delete and rename.
     */
    override suspend fun getCurrentRemoteStorageRecordsHash(): TransmittableHash {
       // The user id is read inside the block, so each attempt looks it up again; retries are
       // decided by currentRecordsHashRetryPredicate, and the final failure goes to
       // currentRecordsHashExceptionMapper.
       return retryBlock(
            executionBlock = {
                val mementoEnvironment = knownServerManagement.mementoEnvironment
                val routeEntry = MementoServerEndpoints.MementoUserEndpoints.MementoRemoteStorageEndpoints.getAllRecordsHash.arguments("userId" to clientKeyManagement.provideCurrentDevice()!!.userId.id)
                // Server address and the public key its responses are signed with
                val (serverAddress, serverPublicKey) = when (mementoEnvironment.environmentType) {
                    KnownServerManagement.EnviromentType.IDENTITY -> knownServerManagement.getIdentityServer()
                    KnownServerManagement.EnviromentType.MEMENTO -> knownServerManagement.getMementoServer()
                    KnownServerManagement.EnviromentType.PAYMENTS -> knownServerManagement.getPaymentServer()
                }
                val response = httpClient.get(routeEntry.withHost(serverAddress)) {
                    attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
                    attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
                }
                val signedResult = response.body<SignedData<Result>>()
                val result = try {
                    cryptoJson_2.decodeFromString<Result>(
                        CryptoSignature.verifyAndReturnDataAsString(signedResult, serverPublicKey)
                    )
                } catch (failed: CryptoSignatureValidationFailed) {
                    // Report the failed key chain and verify again with the key returned for it
                    val newPublicKey = mementoEnvironment.reportChainFailure(serverAddress, serverPublicKey)
                    cryptoJson_2.decodeFromString<Result>(
                        CryptoSignature.verifyAndReturnDataAsString(signedResult, newPublicKey)
                    )
                }

                return@retryBlock when (result) {
                    is Success -> {
                        // Only a TransmittableHash payload is accepted; any other Success type
                        // throws RuntimeException.
                        when (val data = result.data) {
                            is TransmittableHash -> data
                            else -> throw RuntimeException("Unexpected type ${result}")
                        }
                    }

                    is CommonServerFailure -> {
                        println(result.exception)
                        throw result.exception
                    }

                    is UseCaseFailure -> {
                        println("Use case exception !!! ------------------------------------------------------------------- !!!")
                        println(result.exception)
                        throw result.exception
                    }

                }
            },
            shouldRetryOnException = ::currentRecordsHashRetryPredicate,
            finalExceptionBlock = ::currentRecordsHashExceptionMapper
        )!!
    }
}

/**
 * Registers the client use case in a Kodein DI builder.
 */
fun DI.MainBuilder.clientAddRemoteStorageCredentialsUseCaseDI() {
    // Callers ask for the client interface and receive this implementation.
    bind<ManageRemoteStorageCredentialsUseCase.ManageRemoteStorageCredentialsUseCaseClient> {
        singleton {
            // The singleton is created on first retrieval and then shared; the three instance()
            // calls are resolved by the constructor's parameter types, in order
            // ClientKeyManagement, HttpClient and KnownServerManagement.
            ClientManageRemoteStorageUseCaseImpl(
                instance(),
                instance(),
                instance()
            )
        }
    }
}

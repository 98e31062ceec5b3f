/*
 * Fetches and stores the user's general sync state on the memento server, encrypting it on the
 * client with the sync key so that requests and replies carry only the encrypted form. Each public
 * method wraps one request in retryBlock, with its own filter and mapper. Both go through call,
 * which resolves the memento server and the current user, sends the request, checks the server's
 * signature and unwraps the Result. Reading also returns a hash of the encrypted state, and a DI
 * builder function binds the class as a singleton.
 */
package com.evrinor.memento.client.common.usecase.user

import com.evrinor.common.architecture.HasHttpClient
import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.common.components.SERVER_ADDRESS_ATTRIBUTE_KEY
import com.evrinor.common.components.SERVER_PUBLIC_KEY_ATTRIBUTE_KEY
import com.evrinor.common.model.general.CommonServerFailure
import com.evrinor.common.model.general.EmptyResponse
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.Success
import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.general.TransmittableHash
import com.evrinor.common.model.general.UseCaseFailure
import com.evrinor.common.routing.RouteEntry
import com.evrinor.common.util.retryBlock
import com.evrinor.crypto.ppe.aead.NoAssociatedData
import com.evrinor.crypto.ppe.aead.SymmetricAuthenticatedEncryption
import com.evrinor.crypto.ppe.hash.CryptoHash
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.kotlin.crypto.generichash.crypto_generichash_blake2b_BYTES
import com.evrinor.kotlin.crypto.util.encodeToUByteArray
import com.evrinor.memento.common.endpoints.endpoints.MementoServerEndpoints
import com.evrinor.memento.common.usecase.user.EncryptedMementoUserSyncState
import com.evrinor.memento.common.usecase.user.MementoUserSyncState
import com.evrinor.memento.common.usecase.user.MementoUserSyncUseCase
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import kotlinx.serialization.decodeFromString
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

/**
 * Client side of the general sync state: the memento server keeps it encrypted with the user's
 * sync key, under the user of the current device, and signs its replies.
 */
class ClientMementoUserSyncUseCase(
    private val clientKeyManagement: ClientKeyManagement,
    override val httpClient: HttpClient,
    private val knownServerManagement: KnownServerManagement
) : MementoUserSyncUseCase.MementoUserSyncUseCaseClient, HasHttpClient {

    /**
     * The hash is that of the encrypted state as the server sent it.
     */
    override suspend fun getGeneralSyncState(): Pair<MementoUserSyncState, TransmittableHash> {
        // The cast to EncryptedMementoUserSyncState runs inside the retried block, so a reply of
        // another type raises a ClassCastException that the filter sees like any other exception;
        // the trailing !! throws if retryBlock yields null.
        val encrypted = retryBlock(
            executionBlock = {
                call(MementoServerEndpoints.MementoUserEndpoints.getGeneralSync, null) as EncryptedMementoUserSyncState
            },
            shouldRetryOnException = ClientMementoUserSyncUseCaseEncryptedSyncFilter()::invoke,
            finalExceptionBlock = ClientMementoUserSyncUseCaseEncryptedSyncMapper()::invoke
        )!!
        // Decryption uses the same sync key as updateSyncState, and the !! throws if no key is
        // provided; the second component of the decrypted pair is discarded.
        val (syncState, _) = SymmetricAuthenticatedEncryption.decrypt(encrypted.encryptedSyncState, clientKeyManagement.provideSyncSymmetricKey()!!)
        // The hash is taken over the cryptoJson_2 encoding of the decoded object, with an output
        // length of crypto_generichash_blake2b_BYTES.
        val hash = CryptoHash.hashUByteArray(
            cryptoJson_2.encodeToString(EncryptedMementoUserSyncState.serializer(), encrypted).encodeToUByteArray(),
            crypto_generichash_blake2b_BYTES,
            null
        )
        return Pair(syncState, TransmittableHash(hash))
    }

    override suspend fun updateSyncState(syncState: MementoUserSyncState) {
        // Encryption happens once, outside retryBlock, so every retry resends the same ciphertext;
        // no associated data is bound to it.
        val encrypted = EncryptedMementoUserSyncState(
            SymmetricAuthenticatedEncryption.encrypt(syncState, NoAssociatedData, clientKeyManagement.provideSyncSymmetricKey()!!)
        )
        // The EmptyResponse cast only checks that the server answered with no data; the value
        // itself is not used.
        retryBlock(
            executionBlock = {
                call(MementoServerEndpoints.MementoUserEndpoints.updateGeneralSync, encrypted) as EmptyResponse
            },
            shouldRetryOnException = ClientMementoUserSyncUseCaseUpdateSyncStateFilter()::invoke,
            finalExceptionBlock = ClientMementoUserSyncUseCaseUpdateSyncStateMapper()::invoke
        )
    }

    /**
     * Sends the request to the memento server for the current user and returns the data of the
     * verified Success; a failure's exception is thrown.
     */
    private suspend fun call(routeEntry: RouteEntry, body: EncryptedMementoUserSyncState?): Transmittable {
        val mementoEnvironment = knownServerManagement.mementoEnvironment
        // The address and public key are read once per call and used both for the URL and for
        // checking the signature.
        val (serverAddress, serverPublicKey) = knownServerManagement.getMementoServer()
        // The userId path argument comes from the current device; the !! throws if the provider
        // returns null.
        val endpoint = routeEntry.arguments("userId" to clientKeyManagement.provideCurrentDevice()!!.userId.id)
        val response = httpClient.request {
            url.takeFrom(endpoint.withHost(serverAddress))
            method = routeEntry.method
            // Only update requests carry a body; the get call passes null and sends no content
            // type.
            if (body != null) {
                setBody(body)
                contentType(ContentType.Application.Json)
            }
            attributes.put(SERVER_PUBLIC_KEY_ATTRIBUTE_KEY, serverPublicKey)
            attributes.put(SERVER_ADDRESS_ATTRIBUTE_KEY, serverAddress)
        }
        // The body is decoded as signed data first; its payload is parsed as a Result only after
        // the signature check below.
        val signedResult: SignedData<Result> = response.body()
        // If the known key fails, reportChainFailure supplies the key to try next; a second
        // CryptoSignatureValidationFailed escapes to the caller and so to retryBlock's filter.
        val resultAsString = try {
            CryptoSignature.verifyAndReturnDataAsString(signedResult, serverPublicKey)
        } catch (e: CryptoSignatureValidationFailed) {
            CryptoSignature.verifyAndReturnDataAsString(signedResult, mementoEnvironment.reportChainFailure(serverAddress, serverPublicKey))
        }
        // Both failure variants rethrow the exception they carry, so callers see server and
        // use-case errors as exceptions rather than as values.
        return when (val result = cryptoJson_2.decodeFromString<Result>(resultAsString)) {
            is Success -> result.data
            is CommonServerFailure -> throw result.exception
            is UseCaseFailure -> throw result.exception
        }
    }
}

fun DI.MainBuilder.clientMementoUserSyncUseCase() {
    // bindSingleton gives one instance per container, built from the container's
    // ClientKeyManagement, HttpClient and KnownServerManagement.
    bindSingleton<MementoUserSyncUseCase.MementoUserSyncUseCaseClient> {
        ClientMementoUserSyncUseCase(
            instance<ClientKeyManagement>(),
            instance<HttpClient>(),
            instance<KnownServerManagement>()
        )
    }
}

// Part of the stand-in server (see StandInServer.kt): the envelope of the maker's servers. Every
// use-case reply is a Result signed with the server key set, the server proves that key set in the
// identity challenge, and a registered device signs its requests (IdentityAuthenticationClientPlugin)
// and uploads its identity chain when asked for it; a device the identity server removed is answered
// as removed.
package com.evrinor.stubs.server

import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.ServerIdentityChainWithChallengeResponse
import com.evrinor.common.model.crypto.ServerKeySet
import com.evrinor.common.model.general.CommonServerFailure
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.ServerIdentifier
import com.evrinor.common.model.general.Success
import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.general.UseCaseFailure
import com.evrinor.common.routing.RouteEntry
import com.evrinor.common.usecase.identity.ServerIdentityUseCase
import com.evrinor.crypto.ppe.random.GenericNonce
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.identity.common.components.EvriNorIdentityAuthentication
import com.evrinor.kotlin.crypto.LibsodiumInitializer
import com.evrinor.utils.conversion.ubyteArrayFromBase64String
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.HandlerType
import io.javalin.http.UnauthorizedResponse
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

class SignedReplies(private val json: Json, val keySet: ServerKeySet) {
    private val identifier = ServerIdentifier(keySet.universalKeySet.identifier)

    /**
     * Answers the server identity challenge: the key set's chain and the nonce signed with its key.
     */
    fun installChallenge(app: Javalin) {
        app.post(ServerIdentityUseCase.ServerIdentityEndpoints.challenge.complete) { ctx ->
            val nonce = json.decodeFromString(GenericNonce.serializer(), ctx.body())
            val answer = ServerIdentityChainWithChallengeResponse(
                keySet.identityChain,
                CryptoSignature.sign(nonce, keySet.universalKeySet.signatureKeyPair.secretKey)
            )
            ctx.contentType("application/json").result(json.encodeToString(ServerIdentityChainWithChallengeResponse.serializer(), answer))
        }
    }

    /**
     * Adds the route; its reply is Success with what block returns, or the failure it throws.
     */
    fun route(app: Javalin, routeEntry: RouteEntry, block: (Context) -> Transmittable) {
        app.addHandler(HandlerType.valueOf(routeEntry.method.value), routeEntry.complete) { ctx ->
            val result = try {
                Success(identifier, block(ctx))
            } catch (exception: UseCaseException) {
                UseCaseFailure(identifier, exception)
            } catch (exception: CommonServerException) {
                CommonServerFailure(identifier, exception)
            }
            val signed = CryptoSignature.sign<Result>(result, keySet.universalKeySet.signatureKeyPair.secretKey)
            ctx.contentType("application/json").result(json.encodeToString(SignedData.serializer(Result.serializer()), signed))
        }
    }

    /**
     * The user id and device key of a signed request, once its detached signature of
     * "<body>|<timestamp>" is checked against that key; 401 for an unsigned or badly signed one.
     */
    fun requestSigner(ctx: Context): Pair<String, SignaturePublicKey> {
        val userId = ctx.header(EvriNorIdentityAuthentication.HEADER_USER_ID)
        val publicKey = ctx.header(EvriNorIdentityAuthentication.HEADER_DEVICE_PUBLIC_KEY)?.ubyteArrayFromBase64String()
        val signature = ctx.header(EvriNorIdentityAuthentication.HEADER_SIGNATURE)?.ubyteArrayFromBase64String()
        val timestamp = ctx.header(EvriNorIdentityAuthentication.HEADER_SIGNATURE_TIMESTAMP)
        if (userId == null || publicKey == null || signature == null || timestamp == null) {
            throw UnauthorizedResponse("Unsigned request")
        }
        val message = "${ctx.body()}|$timestamp".encodeToByteArray()
        val valid = LibsodiumInitializer.sodium.crypto_sign_verify_detached(
            signature.asByteArray(), message, message.size.toLong(), publicKey.asByteArray()
        ) == 0
        if (!valid) {
            throw UnauthorizedResponse("Bad request signature")
        }
        return userId to SignaturePublicKey(publicKey)
    }

    /**
     * The devices whose identity chains, with a valid ticket, were uploaded; by device key.
     */
    val uploadedDevices = ConcurrentHashMap<SignaturePublicKey, Device>()

    private val removedDevices = ConcurrentHashMap.newKeySet<SignaturePublicKey>()

    /**
     * Forgets the device the identity server removed; every service answers it as removed.
     */
    fun removeDevice(publicKey: SignaturePublicKey) {
        removedDevices.add(publicKey)
        uploadedDevices.remove(publicKey)
    }

    /**
     * The device of a signed request, known from its uploaded identity chain. For a device not
     * known yet the reply asks for the chain, which the client uploads before repeating the request;
     * a removed device is answered as removed.
     */
    fun requestDevice(ctx: Context): Device {
        val (userId, publicKey) = requestSigner(ctx)
        if (publicKey in removedDevices) throw CommonServerException.DeviceRemovedBannedOrNeverExisted("Removed device")
        return uploadedDevices[publicKey]?.takeIf { it.userId.id == userId } ?: run {
            ctx.header(EvriNorIdentityAuthentication.HEADER_REQUEST_IDENTITY_CHAIN, "true")
            throw UnauthorizedResponse("Identity chain required")
        }
    }
}

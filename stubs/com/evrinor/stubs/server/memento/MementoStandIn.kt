// Stand-in for the maker's memento server (memento users, their general sync state and their
// remote-storage records). Part of the stand-in server (see StandInServer.kt): it keeps the users in
// memory, knows the caller by the device of the request signature, whose identity chain the client
// uploads (SignedReplies.requestDevice), and gives each new user the free subscription, which only
// the payments server's notice (UpdateSubscriptionUseCase, from the billing stand-in) changes; the
// identity server asks it for the device limit of the user's tier.
package com.evrinor.stubs.server.memento

import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.general.EmptyResponse
import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.common.routing.RouteEntry
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.CryptoSignatureValidationFailed
import com.evrinor.kotlin.crypto.util.Base64Variants
import com.evrinor.memento.common.endpoints.endpoints.MementoServerEndpoints
import com.evrinor.memento.common.model.MementoUser
import com.evrinor.memento.common.usecase.remote_storage.AddRemoteStorageRequest
import com.evrinor.memento.common.usecase.remote_storage.EncryptedProvidersRecordsCollection
import com.evrinor.memento.common.usecase.remote_storage.EncryptedRemoteStorageProviderRecord
import com.evrinor.memento.common.usecase.remote_storage.RegisteredProviderCredentialsIdAndCurrentHash
import com.evrinor.memento.common.usecase.remote_storage.StorageDoesntExist
import com.evrinor.memento.common.usecase.remote_storage.UnathorizedUserId
import com.evrinor.memento.common.usecase.remote_storage.UpdateRemoteStorageRequest
import com.evrinor.memento.common.usecase.remote_storage.UserDoesntExist
import com.evrinor.memento.common.usecase.user.EncryptedMementoUserSyncState
import com.evrinor.memento.common.usecase.user.MementoUserCreationRecord
import com.evrinor.memento.common.usecase.user.MementoUserCreationRequest
import com.evrinor.memento.common.usecase.user.MementoUserCreationRequestWithPublicKey
import com.evrinor.memento.common.usecase.user.MementoUserCrudUseCase
import com.evrinor.memento.common.usecase.user.MementoUserSyncUseCase
import com.evrinor.memento.common.usecase.user.SignedMementoUserCreationRecord
import com.evrinor.payments.common.usecase.UpdateSubscriptionUseCase
import com.evrinor.payments.model.AdminMerchantSubscriptionCustomData
import com.evrinor.payments.model.EvriNorSubscription
import com.evrinor.payments.model.MementoSubscriptionsProducts
import com.evrinor.payments.model.MerchantOfRecord
import com.evrinor.payments.model.SubscriptionState
import com.evrinor.stubs.server.SignedReplies
import com.evrinor.stubs.server.StandInService
import com.evrinor.utils.conversion.toBase64String
import io.javalin.Javalin
import io.javalin.http.Context
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.security.SecureRandom
import kotlin.time.Duration.Companion.days

class MementoStandIn(private val replies: SignedReplies, private val json: Json) : StandInService, UpdateSubscriptionUseCase.Server {
    private val users = mutableMapOf<EvriNorUserId, MementoUser>()
    private val random = SecureRandom()

    private fun <T> Context.body(serializer: KSerializer<T>): T = json.decodeFromString(serializer, body())

    /**
     * The caller's memento user, who must be the user of the path; else the given exception.
     */
    private fun callerUser(ctx: Context, doesntExist: () -> UseCaseException): MementoUser {
        val device = replies.requestDevice(ctx)
        if (ctx.pathParam("userId") != device.userId.id) throw doesntExist()
        return users[device.userId] ?: throw doesntExist()
    }

    /**
     * Replaces the records of the user with what update leaves of them.
     */
    private fun updateRecords(user: MementoUser, update: (MutableMap<String, EncryptedRemoteStorageProviderRecord>) -> Unit): EncryptedProvidersRecordsCollection {
        val collection = user.encryptedRemoteStorageProvidersRecords
        val updated = collection.copy(records = collection.records.toMutableMap().also(update))
        users[user.identityUserId] = user.copy(encryptedRemoteStorageProvidersRecords = updated)
        return updated
    }

    /**
     * The record of the path's storage id, replaced or removed by update; the request's user must
     * be the caller.
     */
    private fun changeRecord(ctx: Context, requestUserId: EvriNorUserId?, update: (MutableMap<String, EncryptedRemoteStorageProviderRecord>, String) -> Unit) =
        callerUser(ctx) { UserDoesntExist() }.let { user ->
            if (requestUserId != null && requestUserId != user.identityUserId) throw UnathorizedUserId()
            val storageId = ctx.pathParam("storageId")
            if (storageId !in user.encryptedRemoteStorageProvidersRecords.records) throw StorageDoesntExist()
            updateRecords(user) { update(it, storageId) }.transmittableHash
        }

    private fun freeSubscription(userId: EvriNorUserId): EvriNorSubscription {
        val now = Clock.System.now()
        val free = MementoSubscriptionsProducts.Version1.FREE
        return EvriNorSubscription(
            userId, userId.id, free.product, free.product, MerchantOfRecord.ADMIN, userId.id,
            AdminMerchantSubscriptionCustomData(reason = "Stand-in server"), SubscriptionState.RUNNING, now, now + 365.days
        )
    }

    /**
     * The device limit of the user's current tier; a user without a memento user yet has the free one.
     */
    fun deviceLimit(userId: EvriNorUserId): UInt = synchronized(this) {
        MementoSubscriptionsProducts.Version1.fromProduct(users[userId]?.subscription?.product).deviceLimit
    }

    override suspend fun subscriptionCreated(userId: EvriNorUserId, subscription: EvriNorSubscription) =
        subscriptionUpdated(userId, subscription)

    /**
     * The user's subscription, and with it the storage limit of its tier, changes.
     */
    override suspend fun subscriptionUpdated(userId: EvriNorUserId, subscription: EvriNorSubscription) = synchronized(this) {
        val user = users[userId] ?: throw UserDoesntExist()
        val maximum = MementoSubscriptionsProducts.Version1.fromProduct(subscription.product).storageLimit
        users[userId] = user.copy(
            subscription = subscription,
            encryptedRemoteStorageProvidersRecords = user.encryptedRemoteStorageProvidersRecords.copy(maximum = maximum)
        )
    }

    override fun install(app: Javalin) {
        val user = MementoServerEndpoints.MementoUserEndpoints
        val storage = MementoServerEndpoints.MementoUserEndpoints.MementoRemoteStorageEndpoints
        val route = { routeEntry: RouteEntry, block: (Context) -> Transmittable ->
            replies.route(app, routeEntry) { ctx -> synchronized(this) { block(ctx) } }
        }

        // The request, signed with the user's key, must name the calling device.
        route(user.mementoUserCreation) { ctx ->
            val device = replies.requestDevice(ctx)
            val request = ctx.body(MementoUserCreationRequestWithPublicKey.serializer())
            val registering = try {
                json.decodeFromString(
                    MementoUserCreationRequest.serializer(),
                    CryptoSignature.verifyAndReturnDataAsString(request.signedRequest, request.userPublicKey)
                ).registrationDevice
            } catch (exception: CryptoSignatureValidationFailed) {
                throw MementoUserCrudUseCase.MementoUserCreationIdentityException()
            }
            if (registering.userId != device.userId || registering.publicKey != device.publicKey || registering.userSignaturePublicKey != request.userPublicKey) {
                throw MementoUserCrudUseCase.MementoUserCreationIdentityException()
            }
            if (device.userId in users) throw MementoUserCrudUseCase.MementoUserAlreadyExists()
            val created = MementoUser(
                device.userId, device.publicKey, request.signedRequest, freeSubscription(device.userId),
                EncryptedProvidersRecordsCollection(maximum = MementoSubscriptionsProducts.Version1.FREE.storageLimit)
            )
            users[device.userId] = created
            SignedMementoUserCreationRecord(
                CryptoSignature.sign(MementoUserCreationRecord(created, Clock.System.now()), replies.keySet.universalKeySet.signatureKeyPair.secretKey)
            )
        }
        route(user.mementoUserRetrieval) { ctx -> callerUser(ctx) { MementoUserCrudUseCase.MementoUserDoesntExistException() } }

        route(user.getGeneralSync) { ctx ->
            callerUser(ctx) { MementoUserSyncUseCase.MementoUserDoesntExistException() }.userSyncState
                ?: throw MementoUserSyncUseCase.MementoUserNoSyncState()
        }
        route(user.updateGeneralSync) { ctx ->
            val caller = callerUser(ctx) { MementoUserSyncUseCase.MementoUserDoesntExistException() }
            users[caller.identityUserId] = caller.copy(userSyncState = ctx.body(EncryptedMementoUserSyncState.serializer()))
            EmptyResponse
        }

        route(storage.addRemoteStorage) { ctx ->
            val device = replies.requestDevice(ctx)
            val request = ctx.body(AddRemoteStorageRequest.serializer())
            if (request.userId != device.userId) throw UnathorizedUserId()
            val caller = users[device.userId] ?: throw UserDoesntExist()
            val id = UByteArray(30).also { random.nextBytes(it.asByteArray()) }.toBase64String(Base64Variants.URLSAFE_NO_PADDING)
            val updated = updateRecords(caller) { it[id] = request.encryptedStorageProviderCredentials }
            RegisteredProviderCredentialsIdAndCurrentHash(id, updated.transmittableHash.hash)
        }
        route(storage.getAllRemoteStorageCredentials) { ctx -> callerUser(ctx) { UserDoesntExist() }.encryptedRemoteStorageProvidersRecords }
        route(storage.getAllRecordsHash) { ctx ->
            callerUser(ctx) { UserDoesntExist() }.encryptedRemoteStorageProvidersRecords.transmittableHash
        }
        route(storage.deleteRecords) { ctx -> changeRecord(ctx, null) { records, storageId -> records.remove(storageId) } }
        route(storage.updateStorage) { ctx ->
            val request = ctx.body(UpdateRemoteStorageRequest.serializer())
            changeRecord(ctx, request.userId) { records, storageId -> records[storageId] = request.encryptedStorageProviderCredentials }
        }
    }
}

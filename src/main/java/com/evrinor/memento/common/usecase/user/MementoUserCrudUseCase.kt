/*
 * Declares the contract for creating and fetching a Memento user, split into a server side and a
 * client side. The server works with an explicitly passed authenticated id and declares a typed
 * exception for a missing user. The client's results are nullable.
 */
package com.evrinor.memento.common.usecase.user

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.MementoUser
import kotlinx.serialization.Serializable

object MementoUserCrudUseCase : UseCase {

    interface MementoUserCrudServer : ServerUseCase {
        /**
         * Server-side creation takes the caller's authenticated id separately from the request and
         * returns only the signed record, never null.
         */
        fun requestMementoUserCreation(
            authenticatedUserId: EvriNorUserId,
            requestWithPublicKey: MementoUserCreationRequestWithPublicKey,
        ): SignedMementoUserCreationRecord

        /**
         * Declared to throw MementoUserDoesntExistException; the return type itself is non-null.
         */
        @Throws(MementoUserDoesntExistException::class)
        fun getMementoUser(authenticatedUserId: EvriNorUserId) : MementoUser
    }


    /**
     * Sealed and serializable, so these failures form one closed family that can be serialized;
     * the message is passed on to UseCaseException.
     */
    @Serializable
    sealed class CreateMementoUserUseCaseException(override val message: String = "") : UseCaseException(message)

    /**
     * Each subclass fixes its message from MementoStrings when it is built, so the text comes from
     * the localization strings rather than the caller.
     */
    @Serializable
    class MementoUserCreationIdentityException
        : CreateMementoUserUseCaseException(MementoStrings.mementoCreateUserExceptionStrings.identityException)

    @Serializable
    class MementoUserAlreadyExists
        : CreateMementoUserUseCaseException(MementoStrings.mementoCreateUserExceptionStrings.userAlreadyExists)

    @Serializable
    class MementoUserDoesntExistException
        : CreateMementoUserUseCaseException(MementoStrings.mementoCreateUserExceptionStrings.userDoesntExist)

    interface MementoUserCrudUseCaseClient : ClientUseCase {
        // Returns a public key paired with the signed record, or null; unlike the server side, it
        // takes no user id.
        suspend fun requestMementoUserCreation(
            mementoUserCreationRequestWithPublicKey: MementoUserCreationRequestWithPublicKey,
        ): Pair<SignaturePublicKey, SignedMementoUserCreationRecord>?

        suspend fun getMementoUser(
            authenticatedUserId: EvriNorUserId,
        ) : MementoUser?
    }
}

/*
 * Defines the passwordless registration contract as two matching interfaces, a blocking server
 * side and a suspending client side, which use the same request and result types. The first call
 * turns a connector code request into a PotentialUserId, and the second turns a registration
 * request into a Device. Failures are subclasses of one sealed exception, and each takes its
 * message from IdentityStrings.
 */
package com.evrinor.identity.common.usecase.registration

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.PotentialUserId
import com.evrinor.identity.common.localization.IdentityStrings
import kotlinx.serialization.Serializable

object PasswordlessRegistrationUseCase : UseCase {

    interface PasswordlessRegistrationUseCaseServer : ServerUseCase {

        fun requestConnectorCode(codeRequest: PasswordlessConnectorCodeRequest): PotentialUserId

        /**
         * Takes the same request type as the client's registerNew and returns the same Device
         * type.
         */
        @Throws(InvalidConnectorCode::class)
        fun registerInitialDevice(request: PasswordlessRegistrationRequest): Device

    }

    interface PasswordlessRegistrationUseCaseClient : ClientUseCase {

        suspend fun requestConnectorCode(passwordlessConnectorCodeRequest: PasswordlessConnectorCodeRequest): PotentialUserId

        /**
         * Because this is a suspend function, callers must invoke it from a coroutine or another
         * suspend function.
         */
        suspend fun registerNew(passwordlessRegistrationRequest: PasswordlessRegistrationRequest) : Device
    }

    /**
     * Being sealed and serializable lets kotlinx.serialization encode these errors by subclass.
     * The empty default message applies only if a subclass passes none, and every subclass here
     * passes one.
     */
    @Serializable
    sealed class PasswordlessRegistrationUseCaseException(override val message: String = "") : UseCaseException(message) {

    }

    /**
     * None of the subclasses hold fields. Each reads its localized message when an instance is
     * constructed.
     */
    @Serializable
    class InvalidConnectorCode : PasswordlessRegistrationUseCaseException(
        IdentityStrings.passwordlessRegistrationExceptionStrings.invalidConnectorCode)

    @Serializable
    class ConnectorCodeExpired : PasswordlessRegistrationUseCaseException(
        IdentityStrings.passwordlessRegistrationExceptionStrings.connectorCodeExpired)

    @Serializable
    class InvalidEmail : PasswordlessRegistrationUseCaseException(
        IdentityStrings.passwordlessRegistrationExceptionStrings.invalidEmail)

    @Serializable
    class UserAlreadyExists : PasswordlessRegistrationUseCaseException(
        IdentityStrings.passwordlessRegistrationExceptionStrings.userAlreadyExists)

    @Serializable
    class UserDoesntExist : PasswordlessRegistrationUseCaseException(
        IdentityStrings.passwordlessRegistrationExceptionStrings.userDoesntExist)

    @Serializable
    class UserNotAllowed : PasswordlessRegistrationUseCaseException(
        IdentityStrings.passwordlessRegistrationExceptionStrings.userNotAllowed)

}

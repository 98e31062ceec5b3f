/*
 * Builds one kotlinx.serialization SerializersModule that registers concrete subclasses for three
 * polymorphic base types: Transmittable payloads, UseCaseException failures and
 * CommonServerException. A format configured with this module can encode a value declared as one
 * of those bases and decode it back to the right concrete class, because each registration pairs a
 * class with its generated serializer. The module is built once, when the object is initialized,
 * and holds no other state. A concrete type not listed under a base cannot be serialized or
 * deserialized polymorphically through that base.
 */
package com.evrinor.identity.common.serialization

import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.common.model.user.PrivilegedUserId
import com.evrinor.identity.common.exceptions.DeviceDoesntBelongToUserException
import com.evrinor.identity.common.usecase.admin.AllUsersWithEncryptedEmails
import com.evrinor.identity.common.usecase.devices.AddDeviceUseCase
import com.evrinor.identity.common.usecase.devices.CreateExchangePointResponse
import com.evrinor.identity.common.usecase.devices.EncryptedOnBoardingPackage
import com.evrinor.identity.common.usecase.devices.ExchangePoint
import com.evrinor.identity.common.usecase.devices.GetDevicesUseCase
import com.evrinor.identity.common.usecase.devices.RefreshEvriNorTicketUseCase
import com.evrinor.identity.common.usecase.devices.UserDeviceLimit
import com.evrinor.identity.common.usecase.devices.UserDeviceList
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationUseCase
import com.evrinor.identity.common.usecase.users.deletion.AccountDeletionUseCase
import com.evrinor.identity.common.usecase.users.info.GetUserEmailUseCase

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/**
 * Being a Kotlin object, it exposes a single shared module instance to every caller.
 */
object IdentitySerializersModule {
    /**
     * The registrations only take effect once the module is given to a format's configuration,
     * e.g. Json { serializersModule = IdentitySerializersModule.identitySerializersModule }. A
     * format built without it does not know these subclasses.
     */
    val identitySerializersModule = SerializersModule {


        // Within each polymorphic block, every subclass is identified on the wire by its serial
        // name, and those names must be unique for the base. Registering two classes with the same
        // serial name under one base makes building the module fail.
        polymorphic(Transmittable::class) {
            subclass(CreateExchangePointResponse::class, CreateExchangePointResponse.serializer())
            subclass(EncryptedOnBoardingPackage::class, EncryptedOnBoardingPackage.serializer())
            subclass(UserDeviceList::class, UserDeviceList.serializer())
            subclass(UserDeviceLimit::class, UserDeviceLimit.serializer())
            subclass(ExchangePoint::class, ExchangePoint.serializer())
            // Nested classes register the same way as top-level ones, referenced through their
            // enclosing use-case class.
            subclass(GetUserEmailUseCase.UserEmail::class, GetUserEmailUseCase.UserEmail.serializer())
            // Registering both user id types here lets a property typed as Transmittable hold a
            // user id value directly.
            subclass(EvriNorUserId::class, EvriNorUserId.serializer())
            subclass(PrivilegedUserId::class, PrivilegedUserId.serializer())
            subclass(AllUsersWithEncryptedEmails::class, AllUsersWithEncryptedEmails.serializer())
        }

        // Several use cases declare classes with the same simple name, such as UserDoesntExist,
        // StoredDeviceMismatchException and UserIdMismatch. These are distinct classes, so each
        // needs its own entry to be decoded as the right type.
        polymorphic(UseCaseException::class) {
            subclass(PasswordlessRegistrationUseCase.InvalidEmail::class, PasswordlessRegistrationUseCase.InvalidEmail.serializer())
            subclass(PasswordlessRegistrationUseCase.InvalidConnectorCode::class, PasswordlessRegistrationUseCase.InvalidConnectorCode.serializer())
            subclass(PasswordlessRegistrationUseCase.ConnectorCodeExpired::class, PasswordlessRegistrationUseCase.ConnectorCodeExpired.serializer())
            subclass(PasswordlessRegistrationUseCase.UserAlreadyExists::class, PasswordlessRegistrationUseCase.UserAlreadyExists.serializer())
            subclass(PasswordlessRegistrationUseCase.UserDoesntExist::class, PasswordlessRegistrationUseCase.UserDoesntExist.serializer())
            subclass(PasswordlessRegistrationUseCase.UserNotAllowed::class, PasswordlessRegistrationUseCase.UserNotAllowed.serializer())

            subclass(RefreshEvriNorTicketUseCase.UserDoesntExist::class, RefreshEvriNorTicketUseCase.UserDoesntExist.serializer())
            subclass(RefreshEvriNorTicketUseCase.UserBanned::class, RefreshEvriNorTicketUseCase.UserBanned.serializer())
            subclass(RefreshEvriNorTicketUseCase.UserLocked::class, RefreshEvriNorTicketUseCase.UserLocked.serializer())
            subclass(RefreshEvriNorTicketUseCase.StoredDeviceMismatchException::class, RefreshEvriNorTicketUseCase.StoredDeviceMismatchException.serializer())

            subclass(AddDeviceUseCase.StoredKeyMismatchException::class, AddDeviceUseCase.StoredKeyMismatchException.serializer())
            subclass(AddDeviceUseCase.UserLockedOrBanned::class, AddDeviceUseCase.UserLockedOrBanned.serializer())
            subclass(AddDeviceUseCase.DeviceDoesntExist::class, AddDeviceUseCase.DeviceDoesntExist.serializer())
            subclass(AddDeviceUseCase.DeviceChainMismatchException::class, AddDeviceUseCase.DeviceChainMismatchException.serializer())
            subclass(AddDeviceUseCase.StoredDeviceMismatchException::class, AddDeviceUseCase.StoredDeviceMismatchException.serializer())
            subclass(AddDeviceUseCase.DeviceIdMismatchException::class, AddDeviceUseCase.DeviceIdMismatchException.serializer())
            subclass(AddDeviceUseCase.PublicKeyMismatchException::class, AddDeviceUseCase.PublicKeyMismatchException.serializer())
            subclass(AddDeviceUseCase.UnexpectedIdentityListSizeException::class, AddDeviceUseCase.UnexpectedIdentityListSizeException.serializer())
            subclass(AddDeviceUseCase.IdentityChainMismatchException::class, AddDeviceUseCase.IdentityChainMismatchException.serializer())
            subclass(AddDeviceUseCase.SignatureMismatchException::class, AddDeviceUseCase.SignatureMismatchException.serializer())
            subclass(AddDeviceUseCase.ExchangePointDoesntExist::class, AddDeviceUseCase.ExchangePointDoesntExist.serializer())
            // This exception is a top-level class from the exceptions package rather than a nested
            // use-case class, yet it sits under the same UseCaseException base as the add-device
            // entries.
            subclass(DeviceDoesntBelongToUserException::class, DeviceDoesntBelongToUserException.serializer())
            subclass(AddDeviceUseCase.DeviceLimitReached::class, AddDeviceUseCase.DeviceLimitReached.serializer())

            subclass(AccountDeletionUseCase.UserIdMismatch::class, AccountDeletionUseCase.UserIdMismatch.serializer())

            subclass(GetUserEmailUseCase.UserIdMismatch::class, GetUserEmailUseCase.UserIdMismatch.serializer())
            subclass(GetDevicesUseCase.UserDoesntExist::class, GetDevicesUseCase.UserDoesntExist.serializer())
        }

        // Only this one subclass is registered for CommonServerException, so decoding any other
        // concrete CommonServerException through this module fails.
        polymorphic(CommonServerException::class) {
            subclass(CommonServerException.DeviceRemovedBannedOrNeverExisted::class, CommonServerException.DeviceRemovedBannedOrNeverExisted.serializer())
        }

    }
}

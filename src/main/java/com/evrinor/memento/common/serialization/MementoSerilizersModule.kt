/*
 * Builds the kotlinx.serialization module that lists which concrete classes may be encoded and
 * decoded where the declared type is Transmittable or UseCaseException. A format configured with
 * this module writes a type discriminator for each such value. When decoding, it maps that
 * discriminator back through these registrations. Encoding or decoding an unlisted subclass under
 * either base fails at runtime with a SerializationException, so each new payload or error type
 * must be added to the matching block.
 */
package com.evrinor.memento.common.serialization

import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.general.Transmittable
import com.evrinor.memento.common.model.MementoUser
import com.evrinor.memento.common.usecase.remote_storage.AccountLimitReached
import com.evrinor.memento.common.usecase.remote_storage.EncryptedProvidersRecordsCollection
import com.evrinor.memento.common.usecase.remote_storage.RegisteredProviderCredentialsIdAndCurrentHash
import com.evrinor.memento.common.usecase.remote_storage.StorageDoesntExist
import com.evrinor.memento.common.usecase.remote_storage.UnathorizedUserId
import com.evrinor.memento.common.usecase.remote_storage.UserDoesntExist
import com.evrinor.memento.common.usecase.user.EncryptedMementoUserSyncState
import com.evrinor.memento.common.usecase.user.MementoUserCrudUseCase
import com.evrinor.memento.common.usecase.user.MementoUserSyncUseCase
import com.evrinor.memento.common.usecase.user.SignedMementoUserCreationRecord
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyCheckout
import com.evrinor.payments.integrations.lemon_squeezy.LemonSqueezyProducts
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/**
 * Has no effect on its own; it only applies once passed to a format's serializersModule setting.
 */
val mementoSerializersModule = SerializersModule {
    // Payload types: user records, encrypted sync and provider records, and the payment product
    // and checkout types from the payments integration package.
    polymorphic(Transmittable::class) {
        subclass(MementoUser::class, MementoUser.serializer())
        subclass(SignedMementoUserCreationRecord::class, SignedMementoUserCreationRecord.serializer())
        subclass(
            RegisteredProviderCredentialsIdAndCurrentHash::class,
            RegisteredProviderCredentialsIdAndCurrentHash.serializer()
        )
        subclass(
            EncryptedProvidersRecordsCollection::class,
            EncryptedProvidersRecordsCollection.serializer()
        )
        subclass(EncryptedMementoUserSyncState::class, EncryptedMementoUserSyncState.serializer())
        subclass(LemonSqueezyProducts::class, LemonSqueezyProducts.serializer())
        subclass(LemonSqueezyCheckout::class, LemonSqueezyCheckout.serializer())
    }
    // Error types encoded as UseCaseException. Serial names must be unique within one base, or
    // building the module throws. The two nested MementoUserDoesntExistException classes from
    // different use cases can coexist here only while their serial names differ.
    polymorphic(UseCaseException::class) {
        subclass(
            MementoUserCrudUseCase.MementoUserDoesntExistException::class,
            MementoUserCrudUseCase.MementoUserDoesntExistException.serializer()
        )
        subclass(
            MementoUserCrudUseCase.MementoUserCreationIdentityException::class,
            MementoUserCrudUseCase.MementoUserCreationIdentityException.serializer()
        )
        subclass(
            MementoUserCrudUseCase.MementoUserAlreadyExists::class,
            MementoUserCrudUseCase.MementoUserAlreadyExists.serializer()
        )
        subclass(
            MementoUserSyncUseCase.MementoUserDoesntExistException::class,
            MementoUserSyncUseCase.MementoUserDoesntExistException.serializer()
        )
        subclass(
            MementoUserSyncUseCase.MementoUserNoSyncState::class,
            MementoUserSyncUseCase.MementoUserNoSyncState.serializer()
        )
        subclass(
            AccountLimitReached::class,
            AccountLimitReached.serializer()
        )
        subclass(UserDoesntExist::class, UserDoesntExist.serializer())
        subclass(UnathorizedUserId::class, UnathorizedUserId.serializer())
        subclass(StorageDoesntExist::class, StorageDoesntExist.serializer())
    }
}

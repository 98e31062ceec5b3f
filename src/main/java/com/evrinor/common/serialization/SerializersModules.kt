package com.evrinor.common.serialization

import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.PotentialUserId
import com.evrinor.common.model.crypto.ServerIdentityChainWithChallengeResponse
import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissions
import com.evrinor.common.model.crypto.ServerPublicKey
import com.evrinor.common.model.general.EmptyResponse
import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.general.TransmittableHash
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.common.model.user.IdentityUser
import com.evrinor.common.model.user.PrivilegedUserId
import com.evrinor.generated.serialization.versioned.evrinor_common.DeviceDataModelMarkerSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/**
 * The Transmittable data and use-case exceptions of the common model, registered for polymorphic
 * serialization; each area adds a module of its own.
 */
val evrinorCommonSerializersModule = SerializersModule {
    polymorphic(Transmittable::class) {
        subclass(EmptyResponse::class)
        subclass(TransmittableHash::class)
        subclass(EvriNorUserId::class)
        subclass(PrivilegedUserId::class)
        subclass(IdentityUser::class)
        subclass(PotentialUserId::class)
        subclass(ServerPublicKey::class)
        subclass(ServerIdentityChainWithPermissions::class)
        subclass(ServerIdentityChainWithChallengeResponse::class)
        subclass(Device::class, DeviceDataModelMarkerSerializer)
    }
    polymorphic(UseCaseException::class) {
        subclass(UseCaseException::class)
    }
}

/**
 * The serializers modules of every area, joined; the program sets it at its start, before anything
 * serializes.
 */
var identitySerializationModuleCollection = evrinorCommonSerializersModule

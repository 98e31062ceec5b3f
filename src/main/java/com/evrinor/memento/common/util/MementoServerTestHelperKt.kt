/*
 * Lazily creates test server key sets for the Memento and payment servers, each with a single
 * permission. It also defines a Json instance that combines the common, identity and Memento
 * serializer modules.
 */
@file:JvmName("MementoServerTestHelperKt")

package com.evrinor.memento.common.util

import com.evrinor.common.model.crypto.ServerKeySet
import com.evrinor.common.model.crypto.ServerPermissions
import com.evrinor.common.serialization.evrinorCommonSerializersModule
import com.evrinor.common.test.testServerKeySet
import com.evrinor.identity.common.serialization.IdentitySerializersModule
import com.evrinor.memento.common.serialization.mementoSerializersModule

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.plus

val mementoTestServerKeySet: ServerKeySet by lazy { testServerKeySet("MementoTest", setOf(ServerPermissions.MEMENTO_SERVER)) }
val paymentTestServerKeySet: ServerKeySet by lazy { testServerKeySet("PaymentTest", setOf(ServerPermissions.PAYMENTS_SERVER)) }

val mementoServerTestHelperJson = Json {
    // Lenient mode accepts relaxed syntax such as unquoted strings, and unknown keys are skipped
    // instead of failing decoding.
    isLenient = true
    ignoreUnknownKeys = true
    serializersModule = evrinorCommonSerializersModule +
        IdentitySerializersModule.identitySerializersModule +
        mementoSerializersModule
}

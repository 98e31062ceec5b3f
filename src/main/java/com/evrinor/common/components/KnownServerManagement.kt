package com.evrinor.common.components

import com.evrinor.common.deployment.IdentityServerAddressProvider
import com.evrinor.common.deployment.MementoServerAddressProvider
import com.evrinor.common.deployment.PaymentsServerAddressProvider
import com.evrinor.common.usecase.identity.ServerIdentityUseCase
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import io.ktor.util.AttributeKey
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * Other code must use these same key objects to read the stored values.
 */
val SERVER_ADDRESS_ATTRIBUTE_KEY = AttributeKey<String>("ExpectedServerAddress")
val SERVER_PUBLIC_KEY_ATTRIBUTE_KEY = AttributeKey<SignaturePublicKey>("ExpectedServerPublicKey")

fun DI.MainBuilder.knownServerManagementDI() {
    bind {
        // Kodein singleton: one instance per container, created on first retrieval.
        singleton {
            // All four dependencies must be bound in this DI, or retrieval fails.
            KnownServerManagement(
                instance<ServerIdentityUseCase.ClientGetServerIdentityChainUseCase>(),
                instance<IdentityServerAddressProvider>(),
                instance<MementoServerAddressProvider>(),
                instance<PaymentsServerAddressProvider>()
            )
        }
    }
}

/*
 * Binds the client add-device use case interface to one shared ClientAddDeviceUseCaseImpl in
 * Kodein, created on first retrieval.
 */
package com.evrinor.identity.client.common.usecase

import com.evrinor.identity.common.usecase.devices.AddDeviceUseCase
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

fun DI.MainBuilder.clientAddDeviceUseCaseImpl() {
    bind<AddDeviceUseCase.AddDeviceUseCaseClient> {
        singleton {
            // Its three constructor arguments are resolved from this container by inferred type.
            ClientAddDeviceUseCaseImpl(
                instance(),
                instance(),
                instance()
            )
        }
    }

}

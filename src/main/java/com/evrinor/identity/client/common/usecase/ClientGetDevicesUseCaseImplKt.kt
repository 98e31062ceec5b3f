/*
 * Registers GetDevicesUseCaseClient in Kodein as one shared ClientGetDevicesUseCaseImpl, built on
 * first request.
 */
package com.evrinor.identity.client.common.usecase

import com.evrinor.identity.common.usecase.devices.GetDevicesUseCase
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

fun DI.MainBuilder.clientGetDevicesUseCase() {
    // Each of the three constructor arguments is looked up by its inferred type, so each needs a
    // matching binding.
    bindSingleton<GetDevicesUseCase.GetDevicesUseCaseClient> { ClientGetDevicesUseCaseImpl(instance(), instance(), instance()) }
}

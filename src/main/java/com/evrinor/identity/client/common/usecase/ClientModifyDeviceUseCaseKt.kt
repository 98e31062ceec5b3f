/*
 * Registers ModifyDeviceUseCaseClient in Kodein as a single shared ClientModifyDeviceUseCase,
 * created on first request.
 */
package com.evrinor.identity.client.common.usecase

import com.evrinor.identity.common.usecase.devices.ModifyDeviceUseCase
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

fun DI.MainBuilder.clientModifyDeviceUseCase() {
    // Each of the three arguments is resolved by its inferred parameter type, and retrieval fails
    // if any has no binding.
    bindSingleton<ModifyDeviceUseCase.ModifyDeviceUseCaseClient> { ClientModifyDeviceUseCase(instance(), instance(), instance()) }
}

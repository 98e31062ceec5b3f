/*
 * Registers the client sides of two use cases in a Kodein DI builder. Each implementation gets its
 * one dependency from the container through instance(), resolved by the constructor's parameter
 * type.
 */
package com.evrinor.common.client.usecase

import com.evrinor.common.usecase.identity.ClientGetServerIdentityChainUseCaseImpl
import com.evrinor.common.usecase.identity.ServerIdentityUseCase
import com.evrinor.common.usecase.monitoring.ServerBasicUsageInfoUseCase
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

fun DI.MainBuilder.evrinorClientCommonUseCaseDI() {
    // bindSingleton builds the implementation once and hands out that same object on every later
    // request.
    bindSingleton<ServerBasicUsageInfoUseCase.ClientServerBasicUsageInfoUseCase> {
        ClientServerBasicUsageInfoUseCaseImpl(instance())
    }
    // KnownServerManagement challenges each server through this use case.
    bindSingleton<ServerIdentityUseCase.ClientGetServerIdentityChainUseCase> {
        ClientGetServerIdentityChainUseCaseImpl(instance())
    }
}

package com.evrinor.identity.client.common.usecase

import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.identity.common.usecase.devices.RefreshEvriNorTicketUseCase
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton
import io.ktor.client.HttpClient

/**
 * One shared instance per container, built on first request. Resolving fails if HttpClient,
 * KnownServerManagement or ClientKeyManagement is not bound.
 */
fun DI.MainBuilder.clientRefreshEvriNorTicketUseCase() {
    bind<RefreshEvriNorTicketUseCase.RefreshEvriNorTicketUseCaseClient> { singleton { ClientRefreshEvriNorTicketUseCase(
        instance<HttpClient>(),
        instance<KnownServerManagement>(),
        instance<ClientKeyManagement>()
    ) } }
}

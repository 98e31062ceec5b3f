package com.evrinor.memento.client.common.usecase.user

import com.evrinor.common.components.KnownServerManagement
import com.evrinor.memento.common.usecase.user.MementoUserCrudUseCase
import io.ktor.client.HttpClient
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

class ClientMementoUserCreationUseCase(
    val client: HttpClient,
    val knownServerManagement: KnownServerManagement
) : MementoUserCrudUseCase.MementoUserCrudUseCaseClient {
}

fun DI.MainBuilder.clientMementoUserCrudUseCaseDI() {
    bind<MementoUserCrudUseCase.MementoUserCrudUseCaseClient> {
        // Created once per container on first retrieval, so every consumer shares the same
        // HttpClient-backed instance.
        singleton {
            // Both arguments are resolved by parameter type, so HttpClient and
            // KnownServerManagement must be bound in this container.
            ClientMementoUserCreationUseCase(instance(), instance())
        }
    }
}

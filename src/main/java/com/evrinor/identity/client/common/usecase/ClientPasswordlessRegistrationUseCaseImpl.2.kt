package com.evrinor.identity.client.common.usecase

import com.evrinor.common.components.KnownServerManagement
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationUseCase
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton
import io.ktor.client.HttpClient

/**
 * Consumers must request the client interface type. HttpClient and KnownServerManagement must also
 * be bound in this container.
 */
fun DI.MainBuilder.passwordlessRegistrationUseCaseImpl() {
    bind<PasswordlessRegistrationUseCase.PasswordlessRegistrationUseCaseClient> {
        singleton {
            ClientPasswordlessRegistrationUseCaseImpl(instance<HttpClient>(), instance<KnownServerManagement>())
        }
    }
}

package com.evrinor.identity.client.common.usecase.users.info

import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.identity.common.usecase.users.info.GetUserEmailUseCase
import io.ktor.client.HttpClient
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

class GetUserEmailUseCaseUseCaseClientImpl(
    private val httpClient: HttpClient,
    private val knownServerManagement: KnownServerManagement,
    private val clientKeyManagement: ClientKeyManagement
) : GetUserEmailUseCase.GetUserEmailUseCaseUseCaseClient {
    override fun start(email: String): Result<GetUserEmailUseCase.StartResponse, GetUserEmailUseCase.StartFailure> {
        TODO("Not yet implemented")
    }

    override fun complete(signedEmail: PublicKeySignature.SignedDocument<EmailVerificationNonce>): Result<GetUserEmailUseCase.CompleteResponse, GetUserEmailUseCase.CompleteFailure> {
        TODO("Not yet implemented")
    }
}

fun DI.MainBuilder.getUserEmailUseCaseDI() {
    // Singleton binding, so one shared instance is created lazily the first time it is retrieved
    // from the container.
    bind<GetUserEmailUseCase.GetUserEmailUseCaseUseCaseClient> {
        singleton {
            // Each instance() looks up its dependency by type, so all three must be bound in the
            // container or retrieving this binding fails.
            GetUserEmailUseCaseUseCaseClientImpl(
                httpClient = instance(),
                knownServerManagement = instance(),
                clientKeyManagement = instance()
            )
        }
    }
}

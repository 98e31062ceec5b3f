package com.evrinor.identity.client.common.usecase.users.deletion

import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.identity.common.usecase.users.deletion.AccountDeletionUseCase
import io.ktor.client.HttpClient
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

class AccountDeletionUseCaseClientImpl(
    private val httpClient: HttpClient,
    private val knownServerManagement: KnownServerManagement,
    private val clientKeyManagement: ClientKeyManagement
) : AccountDeletionUseCase.AccountDeletionUseCaseClient {
    override fun startAccountDeletion(id: String): Result<AccountDeletionUseCase.AccountDeletionStartResponse, AccountDeletionUseCase.AccountDeletionStartErrorStatus> {
        TODO("Not yet implemented")
    }

    override fun completeAccountDeletion(
        id: String,
        signedUserPassword: PublicKeySignature.SignedDocument<Sha256HashResponse>
    ): Result<AccountDeletionUseCase.AccountDeletionCompleteResponse, AccountDeletionUseCase.AccountDeletionCompleteErrorStatus> {
        TODO("Not yet implemented")
    }
}

fun DI.MainBuilder.accountDeletionUseCaseClientDI() {
    // Bound as a singleton, so the container builds one instance lazily on first retrieval and
    // every caller shares it, together with the HttpClient it captured.
    bind<AccountDeletionUseCase.AccountDeletionUseCaseClient> {
        singleton {
            // Each instance() resolves by type from the same container, so HttpClient,
            // KnownServerManagement and ClientKeyManagement must be bound there or retrieving this
            // binding fails.
            AccountDeletionUseCaseClientImpl(
                httpClient = instance(),
                knownServerManagement = instance(),
                clientKeyManagement = instance()
            )
        }
    }
}

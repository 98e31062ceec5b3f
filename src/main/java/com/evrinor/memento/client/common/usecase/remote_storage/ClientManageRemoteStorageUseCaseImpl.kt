package com.evrinor.memento.client.common.usecase.remote_storage

import com.evrinor.memento.common.usecase.remote_storage.ManageRemoteStorageCredentialsUseCase
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

fun DI.MainBuilder.clientAddRemoteStorageCredentialsUseCaseDI() {
    bind<ManageRemoteStorageCredentialsUseCase.ManageRemoteStorageCredentialsUseCaseClient> {
        // Built once on first retrieval, then shared by every consumer.
        singleton {
            // Each argument is resolved from this container by its parameter type.
            ClientManageRemoteStorageUseCaseImpl(
                instance(),
                instance(),
                instance()
            )
        }
    }
}

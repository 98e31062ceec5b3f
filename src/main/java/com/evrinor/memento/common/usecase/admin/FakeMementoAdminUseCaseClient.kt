package com.evrinor.memento.common.usecase.admin

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.memento.common.model.MementoUser

class FakeMementoAdminUseCaseClient: MementoAdminUseCase.Client {
    override suspend fun retrieveMementoUser(userId: EvriNorUserId): MementoUser {
        TODO("Not yet implemented")
    }

    override suspend fun updateMementoUser(user: MementoUser) {
        TODO("Not yet implemented")
    }
}

package com.evrinor.memento.common.usecase.admin

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.memento.common.model.MementoUser

class FakeMementoAdminUseCaseServer : MementoAdminUseCase.Server {
    override fun retrieveMementoUser(userId: EvriNorUserId): MementoUser {
        TODO("Not yet implemented")
    }

    override fun updateMementoUser(user: MementoUser) {
        TODO("Not yet implemented")
    }
}

/*
 * Declares the admin contract for reading and replacing a MementoUser by user id, split into a
 * suspending client interface and a blocking server interface.
 */
package com.evrinor.memento.common.usecase.admin

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.memento.common.model.MementoUser

class MementoAdminUseCase : UseCase {
    interface Client : ClientUseCase {
        suspend fun retrieveMementoUser(userId: EvriNorUserId): MementoUser

        suspend fun updateMementoUser(user: MementoUser)
    }

    interface Server: ServerUseCase {
        /**
         * Unlike the client method, this one may return null.
         */
        fun retrieveMementoUser(userId: EvriNorUserId): MementoUser?

        fun updateMementoUser(user: MementoUser)
    }
}

package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.memento.common.model.MementoUser

// Loads the memento user, stores it and tells the super machine that it was retrieved
internal class FetchMementoUser(private val currentMementoUser: MementoUser) {
    suspend operator fun invoke(subMachine: MementoUserSubMachine) {
        val mementoUser = subMachine.mementoUserCrudUseCase.getMementoUser(currentMementoUser.identityUserId)!!
        subMachine.logger.debug("Got memento user ${mementoUser.identityUserId}")
        subMachine.mementoUserManager.storeMementoUser(mementoUser)
        // The user is stored before the notice goes out. Launching the notice in the sub machine
        // scope lets invoke return without waiting.
        subMachine.launchInSubMachineScope {
            NotifyMementoUserRetrieved(subMachine = subMachine, mementoUser = mementoUser)(this)
        }
    }
}

package com.evrinor.memento.client.common.statemachine.memento_user

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

fun DI.MainBuilder.mementoUserSubmachineDI() {
    // Singleton binding means every injector shares one instance, and all six dependencies must be
    // bound in this container.
    bind<MementoUserSubMachine>() with singleton {
        MementoUserSubMachine(
            stateMachine = instance(),
            clientKeyManagement = instance(),
            mementoUserUseCaseClient = instance(),
            mementoUserSyncUseCaseClient = instance(),
            storedSyncManager = instance(),
            mementoUserManager = instance()
        )
    }

}

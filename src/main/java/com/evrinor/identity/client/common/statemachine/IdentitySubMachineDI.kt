package com.evrinor.identity.client.common.statemachine

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * One identity sub-machine per container; its state machine, key management, use cases and
 * persistor are looked up by type.
 */
fun DI.MainBuilder.identitySubMachineDI() {
    bind<IdentitySubMachine> {
        singleton {
            IdentitySubMachine(
                instance(),
                instance(),
                instance(),
                instance(),
                instance(),
                instance(),
                instance(),
                instance(),
                instance(),
                instance()
            )
        }
    }
}

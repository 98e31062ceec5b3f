/*
 * Asks the super machine to release the navigation lock when the sub state is under both limits.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.memento.client.common.statemachine.navigation.ReleaseNavigationLock
import kotlinx.coroutines.CoroutineScope

internal class ReleaseLockIfUnderLimit(
    private val substate: MementoUserState,
    private val outer: MementoUserSubMachine
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Either flag true sends nothing: devicesOverLimit true with storagesOverLimit false keeps
        // the lock.
        if (!substate.devicesOverLimit && !substate.storagesOverLimit) {
            outer.superMachine.process(ReleaseNavigationLock)
        }
    }

}

package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.statemachine.SuperState
import kotlinx.coroutines.flow.Flow

object MementoUserStateFlowExtractor: (Flow<SuperState>) -> Flow<MementoUserState> {
    override fun invoke(it: Flow<SuperState>): Flow<MementoUserState> {
        // The class simple name is the key the sub state is stored under.
        return MementoUserStateFlow(it, MementoUserState::class.simpleName!!)
    }
}

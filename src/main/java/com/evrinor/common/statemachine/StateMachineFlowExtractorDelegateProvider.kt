package com.evrinor.common.statemachine

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.Flow

/**
 * Read-only property on [StateMachine] giving the flow of the substate stored under
 * [identifier], as the extractor builds it from the machine.
 */
class StateMachineFlowExtractorDelegateProvider<T>(
    val identifier: String,
    private val extractor: (StateMachine) -> Flow<T>,
) : ReadOnlyProperty<StateMachine, Flow<T>> {
    override fun getValue(thisRef: StateMachine, property: KProperty<*>): Flow<T> = extractor(thisRef)
}

package com.evrinor.common.statemachine

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.Flow

/**
 * Read-only property on a flow of [SuperState] giving the flow of the substate stored under
 * [identifier], as the extractor maps it.
 */
class FlowExtractorDelegateProvider<T>(
    val identifier: String,
    private val extractor: (Flow<SuperState>) -> Flow<T>,
) : ReadOnlyProperty<Flow<SuperState>, Flow<T>> {
    override fun getValue(thisRef: Flow<SuperState>, property: KProperty<*>): Flow<T> = extractor(thisRef)
}

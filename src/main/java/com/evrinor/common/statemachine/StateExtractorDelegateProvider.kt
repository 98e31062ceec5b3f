package com.evrinor.common.statemachine

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Read-only property on [SuperState] giving the substate stored under [identifier], as the
 * extractor takes it out.
 */
class StateExtractorDelegateProvider<T>(
    val identifier: String,
    private val extractor: (SuperState) -> T,
) : ReadOnlyProperty<SuperState, T> {
    override fun getValue(thisRef: SuperState, property: KProperty<*>): T = extractor(thisRef)
}

/*
 * Adds a DI builder extension that registers the navigation submachine.
 */
package com.evrinor.memento.client.common.statemachine.navigation

import com.evrinor.common.statemachine.StateMachine
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

fun DI.MainBuilder.navigationSubmachine() {
    // Singleton: built once and then shared; a StateMachine binding must already exist.
    bind { singleton { NavigationSubMachine(instance<StateMachine>()) } }
}

/*
 * Binds one shared ShutdownNotifierImpl as the ShutdownNotifier.
 */
package com.evrinor.common.client.components

import org.kodein.di.DI
import org.kodein.di.bindSingleton

fun DI.MainBuilder.shutdownNotifier() {
    bindSingleton<ShutdownNotifier> {
        ShutdownNotifierImpl()
    }
}

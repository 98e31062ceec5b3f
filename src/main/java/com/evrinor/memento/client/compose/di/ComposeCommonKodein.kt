/*
 * Registers a single Json instance with default configuration in the Kodein container. Because it
 * is a singleton binding, every injection point that asks for Json shares that one instance.
 */
package com.evrinor.memento.client.compose.di

import kotlinx.serialization.json.Json
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton

fun DI.MainBuilder.clientComposeCommonPresentationDI() {
    bind<Json> {
        singleton {
            Json { }
        }
    }
}

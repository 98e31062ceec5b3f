/*
 * Registers client key management bindings, then Ktor client bindings, passing the optional Json
 * and client configuration hook straight through.
 */
package com.evrinor.common.client.components

import io.ktor.client.HttpClientConfig
import kotlinx.serialization.json.Json
import org.kodein.di.DI
import org.kodein.di.DirectDI

fun DI.MainBuilder.evrinorClientCommonComponentsDI(
    json: Json? = null,
    clientConfiguration: HttpClientConfig<*>.(DirectDI) -> Unit = {}) {
    clientKeyManagementImplDI()
    ktorClientDI(json, clientConfiguration)
}

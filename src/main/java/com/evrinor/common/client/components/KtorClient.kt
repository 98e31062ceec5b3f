/*
 * Registers a DI setup that binds one Json and one HttpClient as singletons. The client uses that
 * same Json for content negotiation, and also gets environment-dependent logging and fixed
 * timeouts. The caller's configuration hook runs last. knownServerManagementDI is then applied to
 * the same builder.
 */
package com.evrinor.common.client.components

import com.evrinor.common.components.knownServerManagementDI
import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.common.serialization.identitySerializationModuleCollection
import com.evrinor.utils.logging.LoggerFactory
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.kodein.di.DI
import org.kodein.di.DirectDI
import org.kodein.di.bind
import org.kodein.di.singleton

const val AVOID_HTTP_CLIENT_DEPENDENCY_LOOP = "AvoidDepLoop"

/**
 * Binds a shared json instance and a configured http client.
 * When no json instance is provided a default one is created.
 */
fun DI.MainBuilder.ktorClientDI(
    json: Json? = null,
    clientConfiguration: HttpClientConfig<*>.(directDI: DirectDI) -> Unit = { }
) {
    // Created once per ktorClientDI call and used by the HttpClient's Logging plugin.
    val httpClientLogger =
        HttpClientLoggerBridge(LoggerFactory.createLogger("HttpClient"))


    // A caller-supplied Json is used unchanged. The default ignores unknown JSON keys, allows
    // complex map keys and uses the identity serializers module.
    val finalJson = json ?: Json {
        allowStructuredMapKeys = true
        serializersModule = identitySerializationModuleCollection
        ignoreUnknownKeys = true
    }



    // Binding finalJson lets other dependencies decode with exactly the settings the client uses.
    bind<Json>() with singleton {
        finalJson
    }

    // Kodein singleton: the client is built on first retrieval and then reused.
    bind<HttpClient>() with singleton {
        platformDependentHttpClient {
            // Non-2xx responses make requests throw rather than return normally.
            expectSuccess = true
            //Install json serialization context
            install(ContentNegotiation) {
                json(finalJson)
            }
            // Install logging for default client
            install(Logging) {
                logger = httpClientLogger
                // Logs everything outside PRODUCTION; in PRODUCTION logging is off.
                level = if (selectedEnvironment != DeploymentEnvironment.PRODUCTION) {
                    LogLevel.ALL
                } else {
                    LogLevel.NONE
                }
            }

            // A whole request may take 60 s, while connecting and socket inactivity each allow 30
            // s.
            install(HttpTimeout) {
                socketTimeoutMillis = 30_000
                connectTimeoutMillis = 30_000
                requestTimeoutMillis = 60_000
            }

            defaultRequest {
            }

            // Run user custom client configurator
            clientConfiguration(directDI)
        }
    }

    // Adds the bindings from knownServerManagementDI to this same builder.
    knownServerManagementDI()
}

/*
 * Registers the client's shared dependencies in a Kodein DI builder: HTTP and JSON components,
 * key-value storage bindings, server address providers, a shutdown notifier and use cases. Storage
 * names include the selected environment's name, so each environment gets its own stores. When a
 * custom storage name is given, it prefixes every store name and is also passed to each storage
 * constructor.
 */
package com.evrinor.common.client

import com.evrinor.common.client.components.evrinorClientCommonComponentsDI
import com.evrinor.common.client.components.shutdownNotifier
import com.evrinor.common.client.usecase.evrinorClientCommonUseCaseDI
import com.evrinor.common.deployment.identityServerAddressProviderDI
import com.evrinor.common.deployment.mementoServerAddressProviderDI
import com.evrinor.common.deployment.paymentsServerAddressProviderDI
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.common.util.storage.EncryptedSlowKeyValueStorage
import com.evrinor.utils.storage.EncryptedKeyValueStorage
import com.evrinor.utils.storage.KeyValueStorage
import com.evrinor.utils.storage.SlowKeyValueStorage
import io.ktor.client.HttpClientConfig
import kotlinx.serialization.json.Json
import org.kodein.di.DI
import org.kodein.di.DirectDI
import org.kodein.di.bind
import org.kodein.di.factory
import org.kodein.di.instance
import org.kodein.di.singleton

fun DI.MainBuilder.evrinorClientCommonDI(
    json: Json? = null,
    customStorageName: String? = null,
    clientConfiguration: HttpClientConfig<*>.(DirectDI) -> Unit = {},
) {
    // The optional json and clientConfiguration are passed on unchanged, so callers tune the HTTP
    // client here without touching the components setup.
    evrinorClientCommonComponentsDI(
        json = json,
        clientConfiguration = clientConfiguration,
    )
    // Example: env "prod" and factory argument "session" give "prod-session", or
    // "app-prod-session" when customStorageName is "app".
    val env = selectedEnvironment.name
    if (customStorageName != null) {
        // Both bindings are for KeyValueStorage. Kodein keeps them apart because the singleton
        // takes no argument and the factory takes a String name.
        bind<KeyValueStorage> {
            // The singleton is built once, so every argument-free lookup shares one common store.
            singleton {
                SlowKeyValueStorage(
                    "$customStorageName-commonKeyValueStorage-$env",
                    instance(),
                    customStorageName,
                )
            }
        }
        bind<KeyValueStorage> {
            factory { name: String ->
                SlowKeyValueStorage(
                    "$customStorageName-$env-$name",
                    instance(),
                    customStorageName,
                )
            }
        }
        // Encrypted stores use the same naming scheme, so a plain store and an encrypted store
        // with the same name share an identifier.
        bind<EncryptedKeyValueStorage> {
            factory { name: String ->
                EncryptedSlowKeyValueStorage(
                    "${customStorageName}-$env-$name",
                    instance(),
                    customStorageName,
                )
            }
        }
    } else {
        // Without a custom name, the stores are built with the two-argument constructor, and only
        // the environment scopes the names.
        bind<KeyValueStorage> {
            singleton {
                SlowKeyValueStorage(
                    "commonKeyValueStorage-$env",
                    instance()
                )
            }
        }
        bind<KeyValueStorage> {
            factory { name: String ->
                SlowKeyValueStorage(
                    "$env-$name",
                    instance(),
                )
            }
        }
        bind<EncryptedKeyValueStorage> {
            factory { name: String ->
                EncryptedSlowKeyValueStorage(
                    "${env}-$name",
                    instance(),
                )
            }
        }
    }

    // These registrations run after either storage branch.
    identityServerAddressProviderDI()
    mementoServerAddressProviderDI()
    paymentsServerAddressProviderDI()
    shutdownNotifier()
    evrinorClientCommonUseCaseDI()
}

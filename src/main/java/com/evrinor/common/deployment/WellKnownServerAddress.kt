/*
 * Production addresses; identity, memento and payment are what the resolvers return for
 * PRODUCTION.
 */
package com.evrinor.common.deployment

object WellKnownServerAddress {
    const val identity = "https://identity.server.example:8000"
    const val memento = "https://memento.server.example:8001"
    const val storage = ""
    const val payment = "https://10.0.1.50:8082"
}

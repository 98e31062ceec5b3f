/*
 * Fixed staging server addresses that the resolvers return for the STAGING environment.
 */
package com.evrinor.common.deployment

object AlternateServerAddress {
    object Staging {
        const val identity = "https://www.identity.server.example:8000"
        const val memento = "https://www.memento.server.example:8001"
        const val payment = "https://10.0.101.50:8082"
    }
}

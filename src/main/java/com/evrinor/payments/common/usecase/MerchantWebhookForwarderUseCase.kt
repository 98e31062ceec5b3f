/*
 * Declares the server contract for forwarding a merchant webhook: the raw body, multi-valued
 * headers and a RouteEntry go in, and an HttpStatusCode comes out.
 */
package com.evrinor.payments.common.usecase

import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.routing.RouteEntry
import io.ktor.http.HttpStatusCode

object MerchantWebhookForwarderUseCase : UseCase {

    interface Server : ServerUseCase {
        suspend fun forwardWebhook(body: String, headers: Map<String, List<String>>, routeEntry: RouteEntry): HttpStatusCode
    }
}

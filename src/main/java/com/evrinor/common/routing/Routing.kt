package com.evrinor.common.routing

import io.ktor.http.HttpMethod

object CommonApiEndpoints {
    const val baseV1 = "/api/v1"
}

/**
 * One route: its method and its path, where {name} marks a path parameter.
 */
data class RouteEntry(val method: HttpMethod, val complete: String) {
    /**
     * The path with each {name} replaced by its value.
     */
    fun arguments(vararg arguments: Pair<String, String>): RouteEntry {
        return copy(complete = arguments.fold(complete) { path, (name, value) -> path.replace("{$name}", value) })
    }

    /**
     * The full address of this route on the given host, e.g. "http://127.0.0.1:8000/api/v1/user".
     */
    fun withHost(host: String): String = host.trimEnd('/') + complete
}

/**
 * A group of routes under a common path.
 */
open class RouteHolder(base: String, segment: String) {
    val complete: String = joinPath(base, segment)

    fun route(method: HttpMethod, path: String): RouteEntry = RouteEntry(method, joinPath(complete, path))
}

private fun joinPath(base: String, segment: String): String {
    val trimmed = segment.trim('/')
    return if (trimmed.isEmpty()) base else "${base.trimEnd('/')}/$trimmed"
}

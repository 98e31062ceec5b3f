package com.evrinor.common.client.components

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp

/**
 * The program's HTTP client on this platform: Ktor over OkHttp, configured by block.
 */
fun platformDependentHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient = HttpClient(OkHttp) {
    block()
}

/*
 * Sends screen-view events as JSON POSTs to the Plausible events API, sending the app name as
 * User-Agent and domain and an anonymous random id in X-Forwarded-For. Each reporter builds its
 * own HttpClient with logging and JSON content negotiation. The id is drawn at construction and is
 * replaced only when checkRandomIdAge is called, so callers must invoke it themselves before
 * reporting.
 */
package com.evrinor.common.client.components

import com.evrinor.utils.logging.LoggerFactory
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.random.Random
import kotlin.random.nextULong
import kotlin.time.Duration.Companion.hours

class AnalyticsReporter(val appName: String) {
    private var randomId: ULong = Random.nextULong()
    private var idSetAt: Instant = Clock.System.now()
    private val analyticsLogger = HttpClientLoggerBridge(LoggerFactory.createLogger("AnalyticsHttpClient"))


    /**
     * encodeDefaults is needed so the default name value, such as "ScreenView", is written into
     * the body; without it, a field left at its default would be omitted.
     */
    private val analyticsJson = Json {
        encodeDefaults = true
    }

    val analyticsClient = HttpClient {
        install(Logging) {
            logger = analyticsLogger
            // ALL logs request headers and bodies, including the random id.
            level = LogLevel.ALL
        }
        install(ContentNegotiation) {
            json(analyticsJson)
        }
    }

    @Serializable
    data class ScreenViewEvent(
        val name: String = "ScreenView", val url: String, val domain: String,
    )

    @Serializable
    data class FeatureUseEvent(
        val name: String = "FeatureUse", val url: String, val domain: String,
    )


    // Rotates the anonymous id once it is older than 12 hours
    fun checkRandomIdAge() {
        if (Clock.System.now() - idSetAt > 12.hours) {
            randomId = Random.nextULong()
            idSetAt = Clock.System.now()
        }
    }

    suspend fun reportScreenView(screenName: String) {
        analyticsClient.post("https://plausible.io/api/event") {
            header("User-Agent", appName)
            header("X-Forwarded-For", randomId.toString())
            contentType(ContentType.Application.Json)
            val screenUrl = "http://$appName/$screenName"
            setBody(
                ScreenViewEvent(
                    url = screenUrl,
                    domain = appName
                )
            )
        }
    }
}

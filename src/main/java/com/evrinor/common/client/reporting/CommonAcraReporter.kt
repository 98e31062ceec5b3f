/*
 * Sends crash reports to a collector over HTTP as a fire-and-forget background job. One shared
 * Ktor client is configured once with JSON bodies, full logging, a timeout and basic auth.
 * sendReport wraps its arguments in a SimpleCommonReport and posts it from a coroutine in the
 * object's own scope. Any failure ends in that scope's handler, which logs it.
 */
package com.evrinor.common.client.reporting

import com.evrinor.common.client.components.HttpClientLoggerBridge
import com.evrinor.common.client.components.platformDependentHttpClient
import com.evrinor.common.deployment.AcraKeys
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.versioning.getBuildVersionName
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BasicAuthCredentials
import io.ktor.client.plugins.auth.providers.basic
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import localConfig.LocalConfig
import java.util.UUID

object CommonAcraReporter {
    // A report that cannot be delivered is logged and dropped rather than crashing the app, and
    // later reports are still sent.
    val acraReporterCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, exception -> httpClientLogger.log("Report not sent: $exception") })

    /**
     * The scope's exception handler reads this field only when a failure happens, after object
     * initialisation, so declaring it below the scope works.
     */
    val httpClientLogger = HttpClientLoggerBridge(LoggerFactory.createLogger("AcraHttpClient"))

    val acraHttpClient = platformDependentHttpClient {
        // Non-2xx responses throw here, so a rejected report skips onReportSent and is logged by
        // the scope's handler instead.
        expectSuccess = true
        install(ContentNegotiation) {
            json(
                Json {
                    // Without this, defaulted properties such as reportId, versionName and a null
                    // logcat could be left out of the JSON.
                    this.encodeDefaults = true
                }
            )
        }
        install(Logging) {
            logger = httpClientLogger
            level = LogLevel.ALL
            // Keep the basic auth credentials out of the logs
            sanitizeHeader { header -> header == HttpHeaders.Authorization }
        }
        install(HttpTimeout) {
            // A request still running after 60 s fails with a timeout exception, which is handled
            // like any other send failure.
            requestTimeoutMillis = 60_000
        }
        install(Auth) {
            basic {
                // Send credentials up front only to the report collector
                sendWithoutRequest { request ->
                    request.url.host == Url(reportAddress).host
                }
                credentials {
                    BasicAuthCredentials(AcraKeys.login, AcraKeys.password)
                }

                realm = "/"

            }
        }
        defaultRequest {
            // The JSON content type lets ContentNegotiation turn the SimpleCommonReport body into
            // JSON.
            contentType(ContentType.Application.Json)
        }


    }

    /**
     * Where reports go: the setting acraAddress, else the production collector.
     */
    val reportAddress: String
        get() = LocalConfig.setting("acraAddress") ?: "https://crash-collector.example:8080/report"

    /**
     * Returns at once without waiting for the send. The title is sent as the user comment, and a
     * null cause sends the placeholder text as the stack trace.
     */
    fun sendReport(
        title: String,
        cause: Throwable?,
        fullLog: String? = null,
        onReportSent: () -> Unit = {}
    ) {
        acraReporterCoroutineScope.launch {
            val statement = HttpStatement(
                builder = HttpRequestBuilder().apply {
                    // sendWithoutRequest checks the host of this same address, so the
                    // credentials go out with the first request.
                    url(reportAddress)
                    setBody(
                        SimpleCommonReport(
                            logcat = fullLog,
                            stackTrace = cause?.stackTraceToString() ?: "Throwable was null!",
                            title = title
                        )
                    )
                    method = HttpMethod.Post
                },
                client = acraHttpClient
            )
            statement.execute()
            // This callback runs on a Dispatchers.Default thread, not the caller's, and only after
            // execute completes without throwing.
            onReportSent()
        }
    }


    /**
     * Each instance gets a new random REPORT_ID unless one is passed in, so sending the same error
     * twice creates two distinct reports.
     */
    @Serializable
    data class SimpleCommonReport(
        @SerialName("REPORT_ID") val reportId: String = UUID.randomUUID().toString(),
        @SerialName("APP_VERSION_NAME") val versionName: String = getBuildVersionName(),
        @SerialName("LOGCAT") val logcat: String? = null,
        @SerialName("STACK_TRACE") val stackTrace: String,
        @SerialName("USER_COMMENT") val title: String
    )

}

/*
 * Models a notification message whose data field holds Base64-encoded JSON, along with its message
 * id and an ISO-8601 publish time. The only way to read the payload is to call
 * decodeDeveloperNotification, which Base64-decodes the data field, prints the text and parses it
 * into a DeveloperNotification.
 */
package com.evrinor.payments.server.usecase.playstore.models

import io.ktor.util.decodeBase64String
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class PlayStoreRealTimeNotification(
        @SerialName("data")
        val encodedDeveloperNotification: String,
        val messageId: String,
        @Serializable(with = InstantIso8601Serializer::class)
        val publishTime: Instant,
) {
    fun decodeDeveloperNotification(): DeveloperNotification {
        val decodedString = encodedDeveloperNotification.decodeBase64String()
        println("Decoded string $decodedString")
        // Parsing uses the shared lenient Json instance, so extra keys in the payload are skipped.
        return json.decodeFromString(DeveloperNotification.serializer(), decodedString)
    }

    companion object {
        /**
         * Built once and reused by every decode call.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }

}

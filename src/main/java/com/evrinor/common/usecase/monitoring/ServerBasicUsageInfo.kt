/*
 * Describes one usage report: a start and an end instant bounding the window, plus the system load
 * average.
 */
package com.evrinor.common.usecase.monitoring

import com.evrinor.common.model.general.Transmittable
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class ServerBasicUsageInfo(
    @Serializable(with = InstantIso8601Serializer::class)
    val reportStartTime: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    val reportEndTime: Instant,
    val systemLoadAverage: Double,
) : Transmittable,
    ServerBasicUsageInfoDataDataModelMarker

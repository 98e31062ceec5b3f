/*
 * Nullable twin of the usage-info mirror for DataClassClone<ServerBasicUsageInfo?>. It keeps the
 * same ISO-8601 encoding for both Instants, and a null report is never wrapped.
 */
package com.evrinor.generated.serialization.versioned.evrinor_common

import com.evrinor.common.usecase.monitoring.ServerBasicUsageInfo
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of a nullable ServerBasicUsageInfo; null has no mirror.
 */
@Serializable
public data class VersionedSerializationGeneratedServerBasicUsageInfoNullable(
    @Serializable(with = InstantIso8601Serializer::class)
    public val reportStartTime: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    public val reportEndTime: Instant,
    public val systemLoadAverage: Double,
) : DataClassClone<ServerBasicUsageInfo?> {
    /**
     * This always returns a constructed, non-null report; the nullable type only fits the
     * interface. Arguments are positional.
     */
    override fun toOriginal(): ServerBasicUsageInfo? = ServerBasicUsageInfo(reportStartTime, reportEndTime, systemLoadAverage)

    public companion object : DataClassCloneCreator<ServerBasicUsageInfo?> {
        // ?.let turns a null report into a null mirror. Otherwise the three values are copied in
        // constructor order.
        override fun fromOriginal(original: ServerBasicUsageInfo?): VersionedSerializationGeneratedServerBasicUsageInfoNullable? =
            original?.let { VersionedSerializationGeneratedServerBasicUsageInfoNullable(it.reportStartTime, it.reportEndTime, it.systemLoadAverage) }
    }
}

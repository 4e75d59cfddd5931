/*
 * Pairs a freshness level with an expiry instant and decides whether the period is still current,
 * measured against midnight of today's date taken as UTC. isFresh gates canBeUpgradedTo, and the
 * companion's parse and format helpers back FreshnessDateSerializer, which stores the instant as a
 * string. equals and hashCode both cover both fields.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
class FreshnessPeriod(
    val freshness: Freshness,
    @Serializable(with = FreshnessDateSerializer::class)
    private val until: Instant,
) {

    fun isFresh(): Boolean {
        // Installed is never fresh. Otherwise the comparison is strict, so an until equal to
        // today's midnight already counts as expired.
        return if (freshness == Freshness.Installed) false else until > today()
    }

    /**
     * Only a fresh period can move, and only to a target with fewer days. For example, 30 days to
     * 7 gives true, while 7 to 7 gives false.
     */
    fun canBeUpgradedTo(targetFreshness: Freshness): Boolean =
        if (isFresh()) this.freshness.days > targetFreshness.days else false

    companion object {
        private val zoneOffset = ZoneOffset.UTC

        /**
         * Takes the calendar date from the default zone but pins its midnight to UTC.
         */
        fun today(): Instant = LocalDate.now().atStartOfDay().toInstant(zoneOffset)

        fun parseFreshnessDate(date: String): Instant = parseDateTime(date, zoneOffset)

        fun formatFreshnessDate(date: Instant): String = DateTimeFormatter.ISO_INSTANT.format(date)

        @Serializer(forClass = Instant::class)
        object FreshnessDateSerializer : KSerializer<Instant> {
            override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)

            override fun deserialize(decoder: Decoder): Instant {
                return parseFreshnessDate(decoder.decodeString())
            }

            override fun serialize(encoder: Encoder, value: Instant) {
                encoder.encodeString(formatFreshnessDate(value))
            }
        }
    }

    override fun toString(): String {
        return "FreshnessPeriod(freshness=$freshness, until=$until)"
    }

    override fun hashCode(): Int {
        var result = freshness.hashCode()
        result = 31 * result + until.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FreshnessPeriod) return false

        if (freshness != other.freshness) return false
        if (until != other.until) return false

        return true
    }
}

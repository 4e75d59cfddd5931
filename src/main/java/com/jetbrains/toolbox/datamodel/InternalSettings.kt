/*
 * Holds internal settings as a kotlinx-serializable data class; every field has a default, so
 * decoding may omit any key, and SerialName fields use that snake_case key.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Duration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Times are Long milliseconds from java.time.Duration: reuse window and leftover grace default to
 * 30 days (2,592,000,000 ms), statistics period to one hour (3,600,000 ms), download cache TTL to
 * three days (259,200,000 ms); unannotated fields like enabled keep their property name as key.
 */
@Serializable
data class InternalSettings(
    val enabled: Boolean = false,
    private var debug_extension_id: Map<String, String> = emptyMap(),
    @SerialName("build_for_installed") val showInstalledBuild: Boolean = false,
    @SerialName("build_for_manually_installed") val showManuallyInstalledBuild: Boolean = false,
    val jetbrains_account: InternalJetBrainsAccountSettings? = null,
    private var space_account: SpaceAccountSettings? = null,
    @SerialName("graphics_api")
    val graphicsApi: GraphicsApi = GraphicsApi.Default,
    @SerialName("intellij_notifications")
    val intelliJNotifications: Boolean? = null,
    @SerialName("reuse_window_timeout_ms")
    val reuseWindowTimeoutMillis: Long = Duration.ofDays(30).toMillis(),
    @SerialName("leftover_grace_duration")
    val leftoverGracePeriodDuration: Long = Duration.ofDays(30).toMillis(),
    @SerialName("statistics_period")
    val statisticsPeriod: Long = Duration.ofHours(1).toMillis(),
    @SerialName("kitchen_sink")
    val allowKitchenSink: Boolean = false,
    @SerialName("use_staging")
    val useStaging: Boolean = false,
    @SerialName("download_cache_ttl_ms")
    val downloadCacheTTL: Long = Duration.ofDays(3).toMillis(),
    @SerialName("validate_stats")
    val validateStats: Boolean = true,
    @SerialName("use_new_install_location")
    val useNewInstallLocation: Boolean = false
)

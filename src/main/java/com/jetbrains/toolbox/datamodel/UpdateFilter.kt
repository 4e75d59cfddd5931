package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The update filter stored in channel settings and in the app's own update settings: the
 * application, its quality ceiling, an optional major version to stay on and the skipped builds.
 */
@Serializable
data class UpdateFilter(
    @SerialName("application_id")
    val applicationId: String? = "",
    val quality: ApplicationQuality = ApplicationQuality.Default,
    val version: ApplicationMajorVersion? = null,
    val skipped: List<String> = emptyList()
)

/*
 * Serializable product overview mapped from snake_case keys; both fields default to empty, so data
 * without these keys still deserializes.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductOverview(
    @SerialName("html_description") val htmlDescription: String = "",
    @SerialName("additional_links") val additionalLinks: List<ProductOverviewAdditionalLink> = emptyList(),
)

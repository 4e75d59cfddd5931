/*
 * Holds a service's display data, serialized with snake_case keys for the icon URL and product
 * overview.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; every other field has a default.
 */
@Serializable
data class ServiceInfo(val id: String, val name: String = "", val description: String = "",
                       @SerialName("icon_url") val iconUrl: String? = null,
                       @SerialName("product_overview") val productOverview: ProductOverview = ProductOverview())

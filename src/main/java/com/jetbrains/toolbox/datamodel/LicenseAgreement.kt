/*
 * Serializable license agreement holding its full HTML text and a required flag, read from
 * snake_case keys.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LicenseAgreement(
    @SerialName("full_html") val fullHtml: String,
    @SerialName("is_required") val required: Boolean
)

/*
 * Serializable ordered list of AdditionalInstallStep values, which is empty when omitted from
 * decoded input.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class AdditionalInstallAction(
    val steps: List<AdditionalInstallStep> = emptyList()
)

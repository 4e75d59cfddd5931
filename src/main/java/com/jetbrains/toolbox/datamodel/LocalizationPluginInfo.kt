/*
 * Serializable holder for a localization plugin's URL, kept under the key url.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class LocalizationPluginInfo(val url: String)

/*
 * Serializable language entry whose optional GitHub name uses the key "github_name".
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportedLanguage(val id: String, val name: String = "", @SerialName("github_name") val gitHubName: String = "")

/*
 * Describes a plugins repository for serialization: a base URL, a plugins XML path relative to it,
 * an optional authenticator, and lists of VM options to add or to remove by prefix.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted auth or VM option keys decode to null or empty lists.
 */
@Serializable
data class IntelliJAuthenticatedPluginsRepoInfo(
  @SerialName("base_url")
  val baseUrl: String,
  @SerialName("plugins_xml_relative_path")
  val pluginsXmlRelativePath: String,
  @SerialName("auth")
  val auth: Authenticator? = null,
  @SerialName("vm_options_add")
  val vmOptionsToAdd: List<String> = emptyList(),
  @SerialName("vm_options_remove_prefix")
  val vmOptionsPrefixesToRemove: List<String> = emptyList(),
)

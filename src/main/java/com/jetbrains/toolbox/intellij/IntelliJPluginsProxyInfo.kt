/*
 * Describes a proxied plugin repo by its local plugins URL and source feed info.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.datamodel.IntelliJAuthenticatedPluginsRepoInfo

interface IntelliJPluginsProxyInfo {
  val localPluginsUrl: String
  val feedItem: IntelliJAuthenticatedPluginsRepoInfo
}

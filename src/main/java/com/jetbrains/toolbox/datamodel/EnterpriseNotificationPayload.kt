/*
 * Groups the installed and disabled plugin lists with a nullable flag for changed VM options.
 */
package com.jetbrains.toolbox.datamodel

data class EnterpriseNotificationPayload(
    val installedPlugins: List<PluginInfo>,
    val disabledPlugins: List<PluginInfo>,
    val vmOptionsChanged: Boolean?,
)

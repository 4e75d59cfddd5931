/*
 * Serializable notification contents: installed and disabled plugin lists, an optional VM-options
 * flag and an optional update, with a second constructor that copies fields from an enterprise
 * payload.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class NotificationPayload(
    val installedPlugins: List<PluginInfo> = emptyList(),
    val disabledPlugins: List<PluginInfo> = emptyList(),
    val vmOptionsChanged: Boolean? = null,
    val update: Update? = null
) {
    /**
     * A null enterprise payload gives empty plugin lists and a null vmOptionsChanged, so only the
     * update carries over.
     */
    constructor(
        enterprisePayload: EnterpriseNotificationPayload?,
        update: Update?
    ) : this(
        enterprisePayload?.installedPlugins ?: emptyList(),
        enterprisePayload?.disabledPlugins ?: emptyList(),
        enterprisePayload?.vmOptionsChanged,
        update
    )
}

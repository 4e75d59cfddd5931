/*
 * Account settings decoded with kotlinx.serialization; none of the three fields has a default, so
 * each key must be present.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class InternalJetBrainsAccountSettings(private val base_url: String, val config_url: String, val oauth2_client_id: String)

/*
 * Serializable record of an account's OAuth URL, OAuth2 client id and id.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class SpaceAccountSettings(
    private var oauth_url: String,
    private var oauth2_client_id: String,
    private var id: String
)

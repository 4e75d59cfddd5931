/*
 * Serializable profile record holding a username and a ProfileName value.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class SpaceProfileDetails(val username: String, val name: ProfileName)

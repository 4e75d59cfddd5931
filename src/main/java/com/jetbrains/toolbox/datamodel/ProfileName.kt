/*
 * Serializable record holding a first and a last name, both required non-null strings.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ProfileName (
    val firstName: String,
    val lastName: String
)

/*
 * Serializable repository record with an id and name; only name is readable outside.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceRepo(
    private val id: String,
    val name: String
)

/*
 * Serializable list of Space projects; next and totalCount stay private.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceProjects(
    private val next: Int,
    private val totalCount: Int,
    val data: List<SpaceProject>
)

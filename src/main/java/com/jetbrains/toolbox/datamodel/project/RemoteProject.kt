package com.jetbrains.toolbox.datamodel.project

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Space backed project.
 *
 * [remoteUrl] Remote url of the project.
 * [domain] Space domain.
 */
@Serializable
@SerialName("space-project")
data class RemoteProject(
    override val name: String,
    override val displayPath: String,
    val remoteUrl: String,
    val domain: String,
) : Project() {

    /**
     * Key joins displayPath and name, e.g. "team/repo / app"; two projects with equal path and
     * name share a key.
     */
    override fun key(): String = "$displayPath / $name"

}

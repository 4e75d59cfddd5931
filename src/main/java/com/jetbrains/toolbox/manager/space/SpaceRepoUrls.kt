/*
 * Serializable HTTP URL, SSH host and SSH URL; only sshUrl is public.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceRepoUrls(
    private val httpUrl: String,
    private val sshHost: String,
    val sshUrl: String
)

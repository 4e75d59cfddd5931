package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Repository provider: its type and the domain it is hosted on
 */
@Serializable
data class RepoProvider(val type: RepoType, val domain: String)

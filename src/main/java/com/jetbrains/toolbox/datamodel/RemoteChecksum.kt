package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * One checksum of a file as the feed carries it, e.g. {"alg": "sha-256", "value": "ab12..."}.
 */
@Serializable
data class RemoteChecksum(
    val alg: String,
    val value: String
)

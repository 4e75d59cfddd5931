/*
 * Serializable pair of string lists, hosts and dominates; either may be omitted when decoding.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Activation(
    val hosts: List<String> = emptyList(),
    val dominates: List<String> = emptyList()
)

/*
 * Serializable pair of string lists for stdout and stderr, both defaulting empty.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class PatchAssertsStopwords(
    val stdout: List<String> = emptyList(),
    val stderr: List<String> = emptyList()
)

/*
 * Serializable stop-word and checksum assertions, each falling back to its default when absent.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PatchAsserts(
    @SerialName("stop_words")
    val stopwords: PatchAssertsStopwords = PatchAssertsStopwords(),
    val checksums: List<AssertChecksum> = emptyList()
)

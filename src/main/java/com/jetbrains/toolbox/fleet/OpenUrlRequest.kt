/*
 * Bundles a URL and a secret into one kotlinx-serializable request; both fields are private.
 */
package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

@Serializable
data class OpenUrlRequest(private val url: String, private val secret: String)

/*
 * Pairs a port number with a secret in one kotlinx-serializable record.
 */
package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

@Serializable
data class ProcData(val port: Int, val secret: String)

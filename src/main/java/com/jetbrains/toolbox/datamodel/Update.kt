/*
 * Pairs a build string with a version string, serializable through kotlinx.serialization.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Update(val build: String, val version: String)

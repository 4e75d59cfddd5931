/*
 * Serializable record of an application id with an optional, empty-by-default message.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class SupersededApplication(val id: String, val message: String = "")

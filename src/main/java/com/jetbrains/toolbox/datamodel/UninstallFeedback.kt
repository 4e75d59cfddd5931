/*
 * Serializable uninstall-feedback payload holding a URL plus prompt and button texts, with the two
 * button texts read from snake_case keys.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is missing; only url is public, and the
 * three texts stay private to the class.
 */
@Serializable
data class UninstallFeedback(val url : String,
                             private val text : String,
                             @SerialName("confirm_text")
                             private val confirmText: String,
                             @SerialName("cancel_text")
                             private val cancelText: String)

/*
 * Holds uninstall feedback as its one field, so kotlinx.serialization can encode and decode it.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class UninstallOptions(val feedback: UninstallFeedback)

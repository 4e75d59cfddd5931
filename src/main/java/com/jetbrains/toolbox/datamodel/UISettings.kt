/*
 * Serializable user-interface preferences; each field has a default, which is used when its key is
 * absent from the decoded data.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.OS
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Window mode defaults on under Linux or when TOOLBOX_FORCE_WINDOW_MODE equals "true" in any
 * letter case; an unset variable compares as not equal.
 */
@Serializable
data class UISettings(
    val hotkey: String = "",
    @SerialName("window_mode")
    val windowMode: Boolean = OS.isLinux || System.getenv("TOOLBOX_FORCE_WINDOW_MODE").equals("true", true),
    val theme: Theme = Theme.System,
    val language: UILanguage = UILanguage.EN
    )

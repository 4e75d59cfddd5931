package com.jetbrains.toolbox.datamodel

/**
 * The update choices of an installed tool: its quality levels and whether it stays on its major
 * version.
 */
data class ToolUpdateFilter(val quality: ToolUpdateQuality, val majorVersion: ToolUpdateVersion)

/**
 * The tool's quality levels as a list. Each ToolUpdateQualityLevel is one choice.
 */
data class ToolUpdateQuality(val levels: List<ToolUpdateQualityLevel>)

/**
 * [settings] are the channel settings that switching the version option would store.
 */
data class ToolUpdateVersion(val selected: Boolean, val settings: ChannelSettings?)

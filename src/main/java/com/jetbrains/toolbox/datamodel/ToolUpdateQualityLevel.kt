/*
 * Pairs an ApplicationQuality with a selection flag and optional channel settings.
 */
package com.jetbrains.toolbox.datamodel

data class ToolUpdateQualityLevel(val selected: Boolean, val item: ApplicationQuality, private val settings: ChannelSettings?)

package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel

/**
 * Helper interface for functions dealing with tool settings
 *
 */
interface SettingsModelSectionProvider {

    /**
     * Create a settings model for this feed item
     *
     * @param toolsSettingsModel The model to stack a new section into
     */
    fun generateModelSettingsSection(feedItem: LocalFeedItem, toolsSettingsModel: ToolSettingsModel)

    /**
     * Apply a new model state to the settings.
     *
     * @param toolsSettingsModel The model with newly input values from the UI
     */
    suspend fun applyModelSettingsSection(feedItem: LocalFeedItem, toolsSettingsModel: ToolSettingsModel)

}

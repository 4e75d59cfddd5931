/*
 * Gives the settings model the custom names that other installed entries already use; applying the
 * section does nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.CustomNamesModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class CustomNameSettingsModelSectionProvider(private val modelHolder: ApplicationManagerModelHolder) : SettingsModelSectionProvider {

  override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    // The item's own entry is excluded by install dir, and empty names are dropped.
    val takenNames = modelHolder.model.value.localEntries
      .filter { !it.localItem.isEqualByInstallDir(item) }
      .map { it.customName }
      .filter { it.isNotEmpty() }

    model.customNames = CustomNamesModel(takenNames)
  }

  override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    // nothing to do here
  }
}

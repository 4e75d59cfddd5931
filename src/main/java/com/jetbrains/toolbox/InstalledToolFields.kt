/*
 * Fills one usage-statistics tool record from an installed tool's feed item, channel settings,
 * custom paths, local entry and settings model. The class is itself a (Tool) -> Unit function, so
 * a caller passes an instance wherever a record populator is expected, and a single invoke writes
 * every field.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class InstalledToolFields(private val rootItem: RemoteFeedItem,
                                                         private val settings: ChannelSettings,
                                                         private val customDir: String?,
                                                         private val customName: String?,
                                                         private val local: ApplicationManagerModelLocalEntry,
                                                         private val quality: ApplicationQuality,
                                                         private val settingsModel: ToolSettingsModel) : (FusFieldDescriptions.Tool) -> Unit {
  override fun invoke(logVararg: FusFieldDescriptions.Tool) {
    logVararg.product = rootItem.applicationType
    logVararg.build = rootItem.build
    // stayOn is the pinned version's name and stays null when no version filter is set;
    // stayOnEnabled reports that same condition as a boolean.
    logVararg.stayOn = settings.filter.version?.name
    logVararg.stayOnEnabled = settings.filter.version != null
    logVararg.autoupdateEnabled = settings.installAutomatically
    logVararg.customDirectory = customDir
    logVararg.customName = customName
    logVararg.manuallyInstalled = local.isDetected
    // Quality is written only for tools that were not detected, as the lower-cased enum name; for
    // detected tools the field is left as it was.
    if (!local.isDetected) logVararg.quality = quality.name.lowercase()
    // heapSize is set only when both the intellij settings and their xmx are non-null; otherwise
    // the record keeps its prior value.
    settingsModel.intellij?.xmx?.let { logVararg.heapSize = it }
  }
}

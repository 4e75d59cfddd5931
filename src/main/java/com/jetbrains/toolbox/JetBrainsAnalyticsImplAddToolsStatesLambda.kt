package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.fus.FusFieldDescriptions

private class JetBrainsAnalyticsImplAddToolsStatesLambda(private val rootItem: RemoteFeedItem,
                                                         private val settings: ChannelSettings,
                                                         private val customDir: String?,
                                                         private val customName: String?,
                                                         private val local: ApplicationManagerModelLocalEntry,
                                                         private val quality: ApplicationQuality,
                                                         private val settingsModel: ToolSettingsModel) : (FusFieldDescriptions.Tool) -> Unit {
  override fun invoke(logVararg: FusFieldDescriptions.Tool) {
    logVararg.setProduct(rootItem.applicationType)
    logVararg.setBuild(rootItem.build)
    logVararg.setStayOn(settings.filter.version?.name)
    // StayOn is null exactly when stayOnEnabled is false.
    logVararg.setStayOnEnabled(settings.filter.version != null)
    logVararg.setAutoupdateEnabled(settings.installAutomatically)
    logVararg.setCustomDirectory(customDir)
    logVararg.setCustomName(customName)
    logVararg.setManuallyInstalled(local.isDetected)
    // Quality is reported only for tools not detected on disk. Detected installs leave it unset.
    if (!local.isDetected) logVararg.setQuality(quality.name.lowercase())
    // Heap size is set only when both the intellij settings and xmx are present.
    settingsModel.intellij?.xmx?.let { logVararg.setHeapSize(it) }
  }
}

/*
 * Keeps an IDE's vmOptions file in line with the options sent by Toolbox Enterprise while keeping
 * the user's own edits. The three predefined properties are set or removed through channel-level
 * editing. updateVmOptionsIfRequired compares the file on disk with the last stored enterprise
 * list and the IDE's bundled options to find what the user added or removed. It then stores the
 * new enterprise list, rewrites the file layer by layer, and raises a notification when the set of
 * options changed.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.VmOptionsEditor
import com.jetbrains.toolbox.getVmOptionsPath
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import org.tinylog.kotlin.Logger
import java.io.File

class EnterpriseVmOptionsManager(
  private val channelSettingsManager: ChannelSettingsManager,
  private val intelliJPluginsProxy: IntelliJPluginsProxy,
  private val enterpriseNotificationManager: EnterpriseNotificationManager
) {
  /**
   * Writes the predefined Toolbox Enterprise system properties into the channel's vmOptions.
   *
   * @param item IDE artifact
   * @param configPath path written as the `jetbrains.tbe.trust` property.
   */
  fun setPredefinedVmOptions(item: LocalFeedItem, configPath: File) {
    IntelliJSettings.editChannelVmOptions(item) {
      setSystemProperty("jetbrains.tbe.appType", item.feedItem.applicationType)
      setSystemProperty("jetbrains.tbe.trust", configPath.absolutePath)
      // On Linux the AppImage path from APPIMAGE is used when it is set and not blank; otherwise
      // the running executable's absolute path is written.
      setSystemProperty("jetbrains.tbe.auth", when {
        OS.isLinux -> {
          val appImage = System.getenv("APPIMAGE")
          if (appImage.isNullOrBlank()) {
            OS.applicationExecutable.absolutePath
          } else appImage
        }
        else -> OS.applicationExecutable.absolutePath
      })
    }
  }

  /**
   * Loads enterprise-defined vmOptions and applies them to the IntelliJ Based IDE.
   * If user has changed IDE's vmOptions manually, these changes will be preserved,
   * unless conflicting with enterprise-defined values.
   *
   * @param item                 a local IntelliJ product
   * @param options              the tool's settings from Enterprise
   */
  suspend fun updateVmOptionsIfRequired(
    item: LocalFeedItem,
    options: EnterpriseSettingsResponse.Tool?
  ) {
    val enterpriseVmOptions = options?.vmOptions
    if (enterpriseVmOptions == null) {
      Logger.debug("No custom vmOptions for ${item.feedItem.presentableFullNameAndVersionAndBuild}")
      return
    }
    val settings = channelSettingsManager.loadChannelSettings(item)
    // The previous enterprise list must be read before updateSettings below replaces it, because
    // it is the baseline for detecting user edits; missing settings count as an empty list.
    val oldEnterpriseVmOptions = settings?.enterpriseVmOptions.orEmpty()

    // Remember the enterprise vmOptions in the channel settings
    channelSettingsManager.updateSettings(item.channel) {
      it.enterpriseVmOptions = enterpriseVmOptions.vmOptionsToAdd
    }

    val vmOptionsPath = item.getVmOptionsPath()
    val currentVmOptions = VmOptionsEditor.readVmOptions(vmOptionsPath).options
    val ideVmOptions = item.feedItem.intelliJPlatform?.vmoptionsContent?.lines().orEmpty()

    val (addedByUser, removedByUser) = getOptionsOverriddenByUser(
      currentVmOptions = currentVmOptions,
      oldEnterpriseVmOptions = oldEnterpriseVmOptions,
      ideVmOptions = ideVmOptions
    )

    // drop options the user removed from both IDE and enterprise vmOptions
    val ideOptionsKept = ideVmOptions.filterNot { it in removedByUser }
    // Example: file [-Xmx2g, -Da], old enterprise [-Da, -Db], IDE [-Xmx1g] gives added [-Xmx2g]
    // and removed [-Db, -Xmx1g], so -Db stays out even if enterprise still sends it.
    val addOptionsKept = enterpriseVmOptions.vmOptionsToAdd.filterNot { it in removedByUser }
    // The layers are applied in order: IDE defaults form the base, then enterprise options, and
    // user additions last, each applied on top of the earlier ones.
    val newOptions =
      writeVmOptionsInOrder(vmOptionsPath, ideOptionsKept, addOptionsKept, addedByUser)

    IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)

    // The sets are compared, so a change in order alone does not raise a notification.
    if (newOptions.toSet() != currentVmOptions.toSet()) {
      enterpriseNotificationManager.addVmOptionsChanged(item)
    }
  }

  private fun getOptionsOverriddenByUser(
    currentVmOptions: List<String>,
    oldEnterpriseVmOptions: List<String>,
    ideVmOptions: List<String>
  ): Pair<List<String>, List<String>> {
    // Options on disk that neither the last enterprise list nor the IDE defaults contain count as
    // user additions; options from those sources that are now absent count as user removals.
    val vmOptionsAddedByUser =
      currentVmOptions.filter { it !in oldEnterpriseVmOptions && it !in ideVmOptions }
    val vmOptionsRemovedByUser = (oldEnterpriseVmOptions + ideVmOptions).distinct()
      .filterNot { it in currentVmOptions }
    return Pair(vmOptionsAddedByUser, vmOptionsRemovedByUser)
  }

  fun removePredefinedVmOptions(
    item: LocalFeedItem
  ) {
    // Removes exactly the three properties that setPredefinedVmOptions writes.
    IntelliJSettings.editChannelVmOptions(item, true) {
      removeSystemProperty("jetbrains.tbe.appType")
      removeSystemProperty("jetbrains.tbe.trust")
      removeSystemProperty("jetbrains.tbe.auth")
    }
  }

  /**
   * Builds an editor from the first list, applies each following list to it in order while
   * skipping blank lines, saves the result and returns it. With no lists, nothing is written.
   */
  private fun writeVmOptionsInOrder(vmOptionsPath: File, vararg vmOptions: List<String>): List<String> {
    if (vmOptions.isEmpty()) {
      Logger.info("Trying to save empty .vmoptions at $vmOptionsPath")
      return emptyList()
    }
    val baseOptions = vmOptions.first()
    val editor = VmOptionsEditor.fromList(baseOptions.filter { it.isNotBlank() })
    vmOptions.drop(1).forEach { editor.applyVmOptions(VmOptionsEditor.fromList(it.filter { it.isNotBlank() })) }
    editor.save(vmOptionsPath)
    return editor.options
  }

  companion object
}

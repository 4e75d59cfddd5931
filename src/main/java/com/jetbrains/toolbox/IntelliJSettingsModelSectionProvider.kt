/*
 * Maps an IntelliJ-based tool's channel vmoptions file to the intellij section of its settings
 * model and back. generateModelSettingsSection reads the file into model.intellij.
 * applyModelSettingsSection compares that section with a fresh read of the file, rewrites only
 * what changed, and then re-checks the item's IntelliJ settings. Both directions derive the data
 * folder through getDataLocation, so the value shown and the value compared take the same form.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.IntelliJModel
import com.jetbrains.toolbox.datamodel.IntelliJPlatformData
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import java.io.File
import org.tinylog.kotlin.Logger

class IntelliJSettingsModelSectionProvider(
    private val channelSettings: ChannelSettingsManagerBase,
    private val intelliJPluginsProxy: IntelliJPluginsProxy
) : SettingsModelSectionProvider {

    /**
     * Items without IntelliJ platform data are left untouched. Any failure while reading is logged
     * at debug level, and model.intellij keeps its previous value.
     */
    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        val data = item.feedItem.intelliJPlatform
            ?: return
        try {
            val activeVmOptions = getActiveVmOptions(item)
            val xmx = activeVmOptions.xmx
            // If the feed's default is empty, the -Xmx value from the feed's default vmoptions
            // text is used, or 750m if that text has none.
            val defaultXmx = data.defaultXmx.takeIf{ it.isNotEmpty()} ?: getDefaultXmx(data)
            val dataLocation = getDataLocation(activeVmOptions)
            model.intellij = IntelliJModel(
                xmx = xmx,
                defaultXmx = defaultXmx,
                dataLocation = dataLocation,
            )
        } catch (t: Throwable) {
            Logger.debug(t.message)
        }
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        // Channel settings are loaded and saved back unchanged before any vmoptions edit, and a
        // failed save is passed to errorResult.
        val channel_settings = channelSettings.loadChannelSettings(item)
        try {
            channelSettings.saveChannelSettings(item, channel_settings)
        } catch (t: Throwable) {
            errorResult("Unable to save channel settings: ${t.message}", t)
        }

        val channel_vmoptions_path = getChannelVmOptionsPath(item)

        if (!channel_vmoptions_path.exists()) {
            errorResult("channel_vmoptions_path does not exist at $channel_vmoptions_path")
        }

        // This is read before any edit, so both comparisons below are made against the file as it
        // was.
        val old_activeVmOptions = getActiveVmOptions(item)

        val old_xmx = old_activeVmOptions.xmx
        // When the model has no intellij section, only the settings save above takes place.
        val intellij = model.intellij ?: return
        // A cleared heap limit means the default, so if the file already holds the default value
        // nothing is written.
        val xmx = intellij.xmx ?: intellij.defaultXmx
        if (old_xmx != xmx) {
            Logger.info("Xmx changed from $old_xmx to $xmx")
            editVmOptions(channel_vmoptions_path) { val editor = this
                editor.xmx = xmx
            }
            IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
        }

        val old_data_location = getDataLocation(old_activeVmOptions)
        val data_location = intellij.dataLocation
        // A null model value never equals the derived string, so it always takes the removal
        // branch below.
        if (old_data_location != data_location) {
            Logger.info("Data location changed from $old_data_location to $data_location")
            editVmOptions(channel_vmoptions_path) { val editor = this
                // An empty location removes the custom paths, otherwise they are placed under it
                when (val loc = (data_location ?: "").trim().removeSuffix("/")) {
                    "" -> {
                        editor.removeSystemProperty("idea.config.path")
                        editor.removeSystemProperty("idea.system.path")
                        editor.removeSystemProperty("idea.log.path")
                    }

                    else -> {
                        // For example, /opt/ide/ trims to /opt/ide and gives /opt/ide/config,
                        // /opt/ide/system and /opt/ide/system/log, so logs sit inside the system
                        // folder.
                        editor.setSystemProperty("idea.config.path", toNativeSeparatorsInVmOptions(File("$loc/config")))
                        editor.setSystemProperty("idea.system.path", toNativeSeparatorsInVmOptions(File("$loc/system")))
                        editor.setSystemProperty("idea.log.path", toNativeSeparatorsInVmOptions(File("$loc/system/log")))
                    }
                }

            }
            IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
        }
    }

    companion object {
        /**
         * Opens the item's channel vmoptions file in the OS editor. If the file is missing, this
         * is only logged as an error.
         */
        fun openChannelVmOptionsFile(entry: ApplicationManagerModelLocalEntry, osIntegrationManager: OSIntegrationManager) {
            val channel_vm_options_path = getChannelVmOptionsPath(entry.localItem)

            if (!channel_vm_options_path.exists()) {
                Logger.error("Channel vmoptions file does not exist: $channel_vm_options_path")
                return
            }
            osIntegrationManager.editFile(channel_vm_options_path.absolutePath)
        }

        /**
         * Returns the canonical path, and on Windows doubles each backslash, so C:\data is written
         * as C:\\data.
         */
        fun toNativeSeparatorsInVmOptions(path: File): String =
            if (OS.isWindows) path.canonicalPath.replace("\\", "\\\\") else path.canonicalPath
    }

    /**
     * Empty unless getCommonDataFolder finds a shared folder for the config and system paths, so
     * either change is detected against the same form.
     */
    private fun getDataLocation(vmoptions: VmOptionsEditor) : String {
        val configPath = vmoptions.getSystemProperty("idea.config.path")
        val systemPath = vmoptions.getSystemProperty("idea.system.path")
        return getCommonDataFolder(configPath, systemPath)
    }

    private fun getActiveVmOptions(local_item: LocalFeedItem) : VmOptionsEditor {
        return VmOptionsEditor.readVmOptions(getChannelVmOptionsPath(local_item))
    }

    /**
     * Parses the feed's default vmoptions text. If it has no xmx value, the content is logged and
     * the fixed 750m is returned.
     */
    private fun getDefaultXmx(platform_data: IntelliJPlatformData) : String {
        val vm_options_content = platform_data.vmoptionsContent
        val vm_options_editor = VmOptionsEditor.fromString(vm_options_content)
        val xmx = vm_options_editor.xmx
        if (xmx == null) {
            Logger.info("No xmx value in intellij platform data, default vm options content: $vm_options_content")
            return "750m"
        }
        return xmx
    }
}

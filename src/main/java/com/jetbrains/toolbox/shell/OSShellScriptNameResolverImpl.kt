/*
 * Works out a tool's shell-script file name: a valid channel setting wins, otherwise a default is
 * built from the platform's script name or the lowercased application type plus a channel suffix,
 * and ".cmd" is added on Windows.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.ChannelSettingsManagerBase
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OsShellScriptsNameResolver
import com.jetbrains.toolbox.isAllowedFilename
import com.jetbrains.toolbox.datamodel.ChannelSettings
import kotlinx.coroutines.runBlocking

class OSShellScriptNameResolverImpl(private val channelSettings: ChannelSettingsManagerBase = ChannelSettingsManager()) :
    OsShellScriptsNameResolver {
    override fun resolveShellScriptName(item: LocalFeedItem): String? {
        // Blocks the calling thread until channel settings load, and missing settings yield no
        // name.
        val channelSettings = runBlocking {
            channelSettings.loadChannelSettings(item)
        } ?: return null

        val generatedFileName =
            readShellScriptSetting(channelSettings) ?: resolveDefaultShellScriptName(item) ?: return null

        return if (OS.isWindows && !generatedFileName.endsWith(".cmd", ignoreCase = true)) {
            "$generatedFileName.cmd"
        } else generatedFileName
    }

    private fun readShellScriptSetting(channelSettings: ChannelSettings): String? {
        // A missing setting goes through the same filename check as a set one, and anything
        // rejected falls back to the default name.
        val fileName = channelSettings.shellScript ?: ""
        return fileName.takeIf { validateShellScriptName(it) }
    }

    override fun resolveDefaultShellScriptName(item: LocalFeedItem): String? {
        if (!item.isInstalledViaToolbox) {
            return null
        }

        // Channels other than "ch-0" get their id (without the "ch" prefix and separator) appended
        val channelSuffix = item.channelId.takeIf { it != "ch-0" }
            ?.let { if (it.startsWith("ch")) it.substring(3) else it } ?: ""
        // Example: platform script name "idea" on channel "ch-1" gives "idea1". substring(3) drops
        // three characters from any id starting with "ch".
        return (item.feedItem.intelliJPlatform?.shellScriptName
            ?: item.feedItem.applicationType.lowercase()
                ) + channelSuffix

    }

    override fun validateShellScriptName(fileName: String) = isAllowedFilename(fileName)
}

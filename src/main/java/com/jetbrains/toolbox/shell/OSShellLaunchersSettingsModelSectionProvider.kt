/*
 * Fills the shell-script section of a tool's settings model from the global self settings and the
 * script manager. Applying that section back does nothing. Scripts count as supported only for a
 * Toolbox install with an IntelliJ platform entry, and as enabled whenever the manager resolves a
 * folder.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SettingsModelSectionProvider
import com.jetbrains.toolbox.datamodel.ShellScriptsModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class OSShellLaunchersSettingsModelSectionProvider(private val selfSettings: SettingsManagerImpl, private val osShellScriptsManager: OsShellScriptsManager) : SettingsModelSectionProvider {
    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        val shellScriptsFolder = osShellScriptsManager.getShellLinksFolderOrDefault(selfSettings.settings.value)

        // The resolved folder is also the displayed location, so disabled scripts show a null
        // location.
        model.shellScripts = ShellScriptsModel(
            scriptsSupported = item.isInstalledViaToolbox && item.feedItem.intelliJPlatform != null,
            scriptsEnabled = shellScriptsFolder != null,
            scriptsLocation = shellScriptsFolder,
            shellScriptDefaultName = osShellScriptsManager.resolveDefaultShellScriptName(item),
            shellScriptName = osShellScriptsManager.resolveShellScriptName(item)
        )
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        //no-op
    }
}

package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.ChannelSettingsManagerBase
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.OsShellScriptsNameResolver
import com.jetbrains.toolbox.OsShellScriptsPathResolver

/**
 * Where tools' shell scripts go and what they are called, from the path and name resolvers.
 */
class OsShellScriptsManagerImpl(
    shellEnvironment: ShellEnvironment,
    osIntegrationManager: OSIntegrationManager,
    channelSettings: ChannelSettingsManagerBase,
) : OsShellScriptsManager,
    OsShellScriptsPathResolver by OsShellScriptsPathResolverImpl(osIntegrationManager, shellEnvironment),
    OsShellScriptsNameResolver by OSShellScriptNameResolverImpl(channelSettings)

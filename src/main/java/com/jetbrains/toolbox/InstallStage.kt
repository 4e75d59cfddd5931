package com.jetbrains.toolbox

/**
 * When additional install steps run: after install or before uninstall.
 */
enum class InstallStage {
    Install,
    Uninstall,
}

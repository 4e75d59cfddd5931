package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings

// The default location is stored as null
internal fun SelfSettings.setApplicationInstallDirectory(directory: String): SelfSettings {
    // Picking the default directory again stores null, so the setting keeps following
    // appLocalDataLocation.
    return this.copy(install_location = if (directory == StandardPaths.appLocalDataLocation) null else directory)
}

// A leading "~" is expanded to the home directory
internal fun SelfSettings.getApplicationInstallDirectory(): String {
    val rawValue = this.install_location
    return when {
        rawValue.isNullOrEmpty() -> StandardPaths.appLocalDataLocation
        // For example "~/Apps" becomes the home path followed by "/Apps"; only the first character
        // is replaced.
        rawValue.startsWith("~") -> StandardPaths.home.absolutePath + rawValue.substring(1)
        else -> rawValue
    }
}

package com.jetbrains.toolbox

import java.io.File

/**
 * Evaluates to "IDEA64_VM_OPTIONS" on Windows and "IDEA_VM_OPTIONS" elsewhere.
 */
val env_idea_vmoptions_file = "IDEA${if(OS.isWindows())"64" else ""}_VM_OPTIONS"

/**
 * The editor mutates the parsed options, which are then written back to the same file.
 */
inline fun editVmOptions(path: File, editor : VmOptionsEditor.() -> Unit){
  VmOptionsEditor.readVmOptions(path).let {
    editor(it)
    it.save(path)
  }
}

private fun normalizeVmOptionsPath(path: String): String {
  return path.trim().replace("\\\\", "/").replace("\\", "/")
}

fun getCommonDataFolder(configPath: String?, systemPath: String?): String {
  // Normalize input paths to handle Windows backslashes from .vmoptions
  if (configPath.isNullOrBlank()) return ""
  // A blank config or system path yields "", the same result as a failed match.
  if (systemPath.isNullOrBlank()) return ""

  val normalizedConfigPath = normalizeVmOptionsPath(configPath)
  val normalizedSystemPath = normalizeVmOptionsPath(systemPath)

  // For JetBrains IDEs, config path should end with "config" and system path with "system"
  // Example:
  // configPath = "C:/Users/<user>/AppData/Roaming/JetBrains/WebStorm2025.2/config"
  // systemPath = "C:/Users/<user>/AppData/Local/JetBrains/WebStorm2025.2/system"

  // Find the common parent directory (JetBrains/ProductName/ folder)
  val commonPrefix = normalizedConfigPath.commonPrefixWith(normalizedSystemPath)

  // Verify we found a valid common prefix by checking if config/system suffixes match
  val expectedConfigSuffix = commonPrefix + "config"
  // Both paths must be exactly the shared prefix plus "config" or "system"; "/x/config" and
  // "/x/system" share "/x/".
  val expectedSystemSuffix = commonPrefix + "system"

  // Both paths must have this exact common prefix for the symmetry check
  if (normalizedConfigPath != expectedConfigSuffix || normalizedSystemPath != expectedSystemSuffix) {
    // Paths are not symmetric, return empty string
    return ""
  }

  // Convert to a proper file path and resolve any ../ or .. components
  // Remove trailing slash and normalize the path using Java File API
  val file = java.io.File(commonPrefix.trimEnd('/'))
  // The trailing slash is dropped so the canonical path names the shared parent directory.
  return file.canonicalPath
}

/**
 * For applicationDir "/apps/ch-0", gives "/apps/ch-0.vmoptions" alongside it.
 */
fun getChannelVmOptionsPath(item: LiteLocalFeedItem): File = item.applicationDir.let { div(it.parentFile, "${it.name}.vmoptions") }

fun LiteLocalFeedItem.getVmOptionsPath() : File = getChannelVmOptionsPath(this)

fun LiteLocalFeedItem.getPluginsPath() : File = applicationDir.let { div(it.parentFile, "${it.name}.plugins") }

fun LiteLocalFeedItem.getConfigPath() = IntelliJSettings.resolveIntellijConfigDirectory(this)

fun LocalFeedItem.resolvePluginsPath(): File {
  val intellij = this.feedItem.intelliJPlatform ?: error("This is not an IntelliJ based IDE: $this")
  // An explicit idea.plugins.path in the channel vmoptions overrides the platform default
  val pluginDirFile = IntelliJSettings
      .getChannelVmOptions(this)
      .getSystemProperty("idea.plugins.path")
      ?.takeIf { it.isNotBlank() }
      ?.let { File(it) }
      ?: intellij.defaultPluginsDirectory

  // Rejects an empty platform default so callers never receive a blank path.
  check(pluginDirFile.path.isNotBlank()) { "Failed to resolve plugins directory for $this" }
  return pluginDirFile
}

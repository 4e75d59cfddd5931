package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.parseJsonObject
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util

import java.io.File

import org.tinylog.kotlin.Logger

private fun detectInstalledDotNetTools(): List<InstalledDotNetTool> {
  val localAppDataPath = Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData)
  val installRoot = File(localAppDataPath).div("JetBrains").div("Installations")
  Logger.info(".NET tools install root: $installRoot")

  val result = mutableListOf<InstalledDotNetTool>()

  // listFiles returns null when the root is missing or not a directory, so no tools are reported.
  val roots = installRoot.listFiles() ?: run {
    Logger.info(".NET tools install root not found at $installRoot")
    return emptyList()
  }

  roots.forEach { installDir ->
    val packagesFile = installDir.div("packages")
    // Only directories holding a "packages" file count as installations.
    if (!packagesFile.exists()) {
      Logger.info("Packages file is missing, skipping directory: $packagesFile")
      return@forEach
    }

    // Any read or parse failure skips just this directory, so one broken install doesn't hide the
    // others.
    try {
      val json = parseJsonObject(packagesFile.readBytes(), packagesFile.path)

      // All fields are read before building the record, so a missing field drops the whole entry.
      val vsVersion = json["VsVersion"].toInt()
      val vsVersionMinor = json["VsVersionMinor"].toInt()

      val hostInfo = json["HostInfo"].toObject()
      val hostInfoShortName = hostInfo["ShortName"].asString()
      val hostInfoHive = hostInfo["Hive"].asString()
      val hostInfoWave = hostInfo["Wave"].toInt()

      val installedTool =
        InstalledDotNetTool(installDir, vsVersion, vsVersionMinor, hostInfoShortName, hostInfoHive, hostInfoWave)

      Logger.info("Discovered installed JetBrains .NET tools: $installedTool")

      result += installedTool
    }
    catch (t: Throwable) {
      Logger.warn(t, "Error parsing .NET install root: $installDir")
    }
  }

  return result
}

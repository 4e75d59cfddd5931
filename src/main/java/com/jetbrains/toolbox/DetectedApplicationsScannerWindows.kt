/*
 * Detects installed applications on Windows from three sources, reading the registry and the file
 * system and handing results to the base class. Uninstall registry entries go to
 * scanApplicationByInstallDir. Visual Studio versions registered under
 * SOFTWARE\Microsoft\VisualStudio, and those from VisualStudio2017.enumerateInstances, become feed
 * items through addFeedItem. Each Visual Studio install yields one item for its default hive and
 * one more per extra hive it finds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Integration

import java.io.File

import org.tinylog.kotlin.Logger

/**
 * Marketing years of the Visual Studio versions that stand in the registry (2017 and later are
 * enumerated with their own names).
 */
private val ourVsMarketingVersionsMap = mapOf(
  "8.0" to "2005",
  "9.0" to "2008",
  "10.0" to "2010",
  "11.0" to "2012",
  "12.0" to "2013",
  "14.0" to "2015",
)

class DetectedApplicationsScannerWindows(
  locals: LocalChannelProvider
) : DetectedApplicationsScanner(locals) {


  override fun scan() {

    val hklm = Win32Integration.RegistryHive.RegistryHive_HKLM
    val hkcu = Win32Integration.RegistryHive.RegistryHive_HKCU
    // HKCU is read before HKLM, and each hive in both the WOW6432 view and the native view, so the
    // same product can be reported more than once.
    for (hkey in listOf(hkcu, hklm)) {
      for (wow6432 in listOf(true, false)) {
        for (appName in Win32Integration.listRegKeys(
          hkey,
          "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
          wow6432
        )) {
          if (!canBeIntelliJApplicationName(appName)) continue
          val installPath = Win32Integration.readRegValue(
            hkey,
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appName",
            "InstallLocation",
            wow6432
          ).let {
            // When InstallLocation is empty, the install folder is derived from DisplayIcon as the
            // grandparent of the icon file. For example, C:\IDE\bin\idea64.exe gives C:\IDE.
            if (it.isNotEmpty()) {
              it
            } else {
              val icon = Win32Integration.readRegValue(
                hkey,
                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appName",
                "DisplayIcon",
                wow6432
              )
              if (icon.isNotEmpty()) {
                val exe = File(icon)
                if (exe.exists()) {
                  exe.parentFile.parent
                } else ""
              } else {
                ""
              }
            }
          }
          val name = Win32Integration.readRegValue(
            hkey,
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appName",
            "DisplayName",
            wow6432
          )
          val version = Win32Integration.readRegValue(
            hkey,
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appName",
            "DisplayVersion",
            wow6432
          )
          // All four values must be present and the folder must exist; otherwise the entry is
          // skipped without logging.
          if (installPath.isNotEmpty() && File(installPath).exists() && name.isNotEmpty() && version.isNotEmpty()) {
            Logger.info("Detected application $installPath $name ($version)")
            // The UninstallString is passed along with the folder, and may be empty.
            scanApplicationByInstallDir(installPath,
              Win32Integration.readRegValue(
                hkey = hkey,
                subKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appName",
                valueName = "UninstallString",
                wow6432 = wow6432
              ))
          }
        }
      }
    }

    // Legacy registrations, with version keys such as 14.0 under HKLM, each pointing to an
    // InstallDir that holds devenv.exe.
    val vsBaseRegPath = "SOFTWARE\\Microsoft\\VisualStudio"
    val devenvExeFileName = "devenv.exe"
    for (wow6432 in listOf(true, false)) {
      for (vsVersion in Win32Integration.listRegKeys(hklm, vsBaseRegPath, wow6432))
      {
        val vsInstallDir = Win32Integration.readRegValue(
          hklm,
          "$vsBaseRegPath\\$vsVersion",
          "InstallDir",
          wow6432
        )
        if (vsInstallDir.isNotEmpty() && File(vsInstallDir).exists()) {
          val devenvExe = File(vsInstallDir, devenvExeFileName)
          if (devenvExe.exists()) {
            Logger.info("Detected Visual Studio version $vsVersion at $vsInstallDir")
            // Known versions are named by year, so 14.0 becomes Visual Studio 2015; any other key
            // keeps its raw version text.
            val vsBrandName = ourVsMarketingVersionsMap[vsVersion] ?: vsVersion
            val vsUserFriendlyName = "Visual Studio $vsBrandName"
            addFeedItem(VisualStudio.makeVisualStudioFeedItem(devenvExe, vsVersion, "", null, vsUserFriendlyName))
            // HKCU keys that extend the version name are user hives. 14.0Exp gives the hive Exp,
            // while 14.0 itself and keys such as 14.0_Config are skipped.
            for (possibleHive in Win32Integration.listRegKeys(hkcu, vsBaseRegPath, wow6432)) {
              if (!possibleHive.startsWith(vsVersion)) continue
              if (possibleHive.startsWith(vsVersion+"_")) continue
              if (possibleHive == vsVersion) continue
              val hiveValue = possibleHive.drop(vsVersion.length)
              Logger.info("Detected Visual Studio User Hive $hiveValue")
              addFeedItem(VisualStudio.makeVisualStudioFeedItem(devenvExe, vsVersion, hiveValue, null, vsUserFriendlyName))
            }
          } else {
            Logger.info("InstallDir for Visual Studio $vsInstallDir is present, but executable $devenvExe is missing")
          }
        }
      }
    }

    // Visual Studio 2017 and later, where devenv.exe sits under Common7/IDE of each instance's
    // install path.
    val vsInstances = VisualStudio2017.enumerateInstances()
    for (vsInstance in vsInstances) {
      Logger.info("Working Visual Studio 2017+ install:${vsInstance.instanceId} ${vsInstance.displayName} ${vsInstance.version} at ${vsInstance.installPath}")
      val vsInstallDir = File(vsInstance.installPath)
      if (!vsInstallDir.exists()) {
        Logger.warn("Skipping VS install since install path ${vsInstance.installPath} does not exists")
        continue
      }
      val devenvExe = File(vsInstallDir, "Common7/IDE/devenv.exe")
      if (!devenvExe.exists()) {
        Logger.warn("Skipping VS install since devenv path ${devenvExe.path} does not exists(but instance path ${vsInstance.installPath} exists)")
        continue
      }
      addFeedItem(VisualStudio.makeVisualStudioFeedItem(devenvExe, vsInstance.version, "", vsInstance.instanceId, vsInstance.displayName))

      val appLocalData = File(StandardPaths.localAppData) / "Microsoft"
      val vsDataDir = appLocalData / "VisualStudio"
      Logger.info(vsDataDir.path)
      // Only major.minor is kept. A version 17.5.33424.131 gives the prefix 17.5 joined to the
      // instance id. A version with fewer than two parts gets only its default feed item and no
      // hive search.
      val versionWithoutPatch = vsInstance.version.split('.')
      if (versionWithoutPatch.size < 2) continue;
      val vsUserDirVersionPrefix  = "${versionWithoutPatch[0]}.${versionWithoutPatch[1]}_${vsInstance.instanceId}" // 18.0_1df37d3b
      val viSuffixes = vsDataDir.listFiles {
        // The prefix is used as a regex, so its dots match any character; the startsWith check
        // below keeps only exact prefixes.
        it.name.matches(Regex("$vsUserDirVersionPrefix.*")) && it.isDirectory
      }?.map { it.name }?.sorted() ?: emptyList()
      for (suffix in viSuffixes) {
        if (suffix == vsUserDirVersionPrefix) continue
        if (!suffix.startsWith(vsUserDirVersionPrefix)) continue
        // Whatever follows the prefix is the hive name, so a folder named prefix plus Exp yields
        // Exp. Folders are visited in sorted order.
        val hive = suffix.drop(vsUserDirVersionPrefix.length)
        Logger.info("Found VS hive at ${(vsDataDir / suffix).path}")
        addFeedItem(
          VisualStudio.makeVisualStudioFeedItem(
            devenvExe,
            vsInstance.version,
            hive,
            vsInstance.instanceId,
            vsInstance.displayName
          )
        )
      }
    }

  }

}

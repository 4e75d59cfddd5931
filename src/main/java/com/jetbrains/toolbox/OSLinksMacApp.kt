/*
 * Keeps one launcher ".app" bundle per installed DMG or ZIP item in targetDir, which opens the
 * item's real application bundle. Installs, changes and refreshes build the launcher by copying a
 * template launcher from the application's Contents folder into a temp dir, removing its signature
 * folder, copying the original icon, patching Info.plist and moving the result into targetDir. The
 * destination path comes from storeItemHelperPath, and refresh and uninstall compare against or
 * delete the path from retrieveItemHelperPath. The Dock-restart flag is read from settingsManager
 * on every call, so it follows the current settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.PlistHelper
import com.jetbrains.toolbox.interop.Processes
import java.io.File
import org.tinylog.kotlin.Logger

class OSLinksMacApp(private val targetDir: File,
                    channelSettings: ChannelSettingsManagerBase,
                    private val settingsManager: SettingsManager) :
  OSLinks(channelSettings) {
  init {
    Logger.debug("MacOS applications link dir $targetDir")

    // Generated launchers are directories, so any entry in targetDir ending in ".app" that is a
    // plain file is deleted at construction. Any error is only logged, and the object is still
    // built.
    try {
      //cleanup mac symlinks
      targetDir.listFiles { file: File, name: String -> name.endsWith(".app") && (file.isFile || file.isDirectory) }
        ?.forEach {
          if (it.isFile) {
            removeFileOrDir(it)
          }
        }
    }
    catch (t: Throwable) {
      Logger.error(t)
    }
  }

  override val name: String
    get() = "OSLinks"

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
  }

  /**
   * Nothing happens here; the launcher is deleted only on uninstall.
   */
  override suspend fun onApplicationRemoved(item: LocalFeedItem) {
  }

  override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    removeLinkApp(item)
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    // Compares the stored path with the path the current name gives. For example, renaming an item
    // from "Foo" to "Foo Work" deletes targetDir/Foo.app and builds targetDir/Foo Work.app.
    val oldLinkAppPath = retrieveItemHelperPath(item)
    val newLinkAppPath = getItemHelperPathImpl(item, getItemLinkName(item))

    if (oldLinkAppPath != newLinkAppPath) {
      Logger.info("Refresh link. Old $oldLinkAppPath New $newLinkAppPath")
      removeFileOrDir(File(oldLinkAppPath))
    }

    // When the path is unchanged, the launcher is rebuilt only if it has gone missing from disk.
    if (!File(oldLinkAppPath).exists() || oldLinkAppPath != newLinkAppPath) {
      createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
    }
  }

  /**
   * A custom name that is non-empty after restricted-character cleanup wins. Otherwise the feed
   * name is used, with the quality name appended for any channel other than "ch-0"; a name Foo
   * with quality Beta gives "Foo Beta".
   */
  override fun getItemLinkName(item: LocalFeedItem): String {
    val customNameTemplate = replaceRestrictedCharsAndTruncate(getCustomName(item))
    val feedItem = item.feedItem
    val name = feedItem.name
    return if (customNameTemplate.isNotEmpty()) {
      customNameTemplate
    }
    else if (item.channelId == "ch-0") {
      name
    } else {
      "$name ${feedItem.quality.name}"
    }
  }

  override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
    // For baseName "Foo Beta" the result is the absolute path of targetDir/Foo Beta.app.
    return (targetDir / "${baseName}.app").absolutePath
  }

  private fun createLinkApp(item: LocalFeedItem, restartDock: Boolean) {
    if (!OS.isMac) {
      Logger.debug("Linksapp creation is only supported on MacOS via OSLinksMac")
      return
    }

    if (item.feedItem.`package`.type != ApplicationPackageType.Dmg && item.feedItem.`package`.type != ApplicationPackageType.Zip) {
      Logger.debug("Only DMG and ZIP packages are supported for Linkapp alias creation on MacOS via OSLinksMac")
      return
    }

    // The install dir must hold exactly one entry ending in ".app". Zero or several entries end in
    // an error result before anything is written.
    val extractPath = item.installDir
    val dirs = File(extractPath).listFiles { dir, name -> name.endsWith(".app") && dir.isDirectory } ?: emptyArray()
    if (dirs.size != 1) {
      Logger.debug("Too many folders in .dmg: ${dirs.joinToString(", ")} at $extractPath")
      throw errorResult("Failed to find Mac OS X Bundle under $extractPath")
    }
    val originalApp = dirs[0]

    if (!targetDir.exists()) {
      if (!targetDir.mkdirs()) {
        throw errorResult("Failed to create applications link dir $targetDir")
      }
    }

    val linkAppBundlePath = storeItemHelperPath(item)

    Logger.debug("Creating link from $originalApp")
    Logger.debug("Creating link to   $linkAppBundlePath")

    // The bundle is assembled in a fresh temp dir as "theApp". If a step before the move throws,
    // the current launcher at the destination is left as it was, because it is removed only just
    // before the move.
    val linkAppBundleToCreate = createTempDir()
    val unpackedInternalToolApp = File(linkAppBundleToCreate.path) / "theApp"

    // Name the link app
    val customName = replaceRestrictedCharsAndTruncate(getCustomName(item))
    // The same custom name, or else the full name and version, becomes the bundle name written
    // into Info.plist.
    val bundleName: String = if (customName.isEmpty()) {
      item.feedItem.presentableFullNameAndVersion
    } else {
      customName
    }

    // Use the template launcher app bundled under the application's Contents dir
    val appBundleRoot = StandardPaths.applicationDir / "Contents" / "jetbrains-toolbox-launcher.app"
    if (!appBundleRoot.isDirectory) {
      throw errorResult("Template Linkapp is not found in resources ${appBundleRoot.absolutePath}")
    }

    val errorPrefix = "Failed create Linkapp for ${bundleName}: "

    // "cp -fRv" copies the whole template tree. Any failure becomes an error result that keeps the
    // cause.
    try {
      // Copy bundle with _all_ internals (not signed)
      Processes.executeProcessAndWait(File("/bin/cp"), listOf("-fRv", appBundleRoot.absolutePath, unpackedInternalToolApp.absolutePath))
    }
    catch (t: Throwable) {
      throw errorResult("$errorPrefix: ${t.message}", t)
    }

    // Remove "_CodeSignature" of the template
    Processes.executeProcessAndWait(File("/bin/rm"), listOf("-rf", "$unpackedInternalToolApp/Contents/_CodeSignature"))

    // The Resources folder is created if it is missing. The icon is always stored as icon.icns,
    // the same file name passed to the plist update below.
    val iconTargetFile = (unpackedInternalToolApp / "Contents/Resources").apply{
      mkdirs()
    } / "icon.icns" // Use new icon

    // Read Info.plist of the original application
    val plist = PlistHelper.readPlist(originalApp)

    // Remove original .icns file
    if (iconTargetFile.exists()) {
      iconTargetFile.delete()
    }

    // A missing or uncopyable icon is only logged, and the launcher is still built without it.
    val iconFile = File(plist.iconFilePath)
    if (!iconFile.isFile) {
      Logger.error("Icon file was not found in original application at ${plist.iconFilePath}")
    }
    else {
      try {
        iconFile.copyTo(iconTargetFile, overwrite = true)
      }
      catch (err: Throwable) {
        Logger.error("Failed to copy .icns file from ${plist.iconFilePath} to $iconTargetFile")
        // Proceed with installation without toolbox icon as link
      }
    }

    // Each run of characters outside a–z and 0–9 becomes one underscore, so "app 1.2" yields
    // com.jetbrains.toolbox_app_1_2. This gives each name and version its own bundle id.
    val newBundleId = "com.jetbrains.toolbox_${item.feedItem.presentableFullNameAndVersion.replace("[^a-z0-9]+".toRegex(), "_")}"

    // The target location is canonicalized, so a symlinked path in the original plist resolves to
    // its real location before it is stored.
    val plistUpdate = PlistHelper.PListUpdate(bundleName,
                                              newBundleId,
                                              item.feedItem.version,
                                              File(plist.targetLocation).canonicalPath,
                                              "icon.icns")

    Logger.info("Patching template Info.plist. Link=${plistUpdate.targetLocation} icon ${plistUpdate.iconFilePath}")
    PlistHelper.patchPlist(unpackedInternalToolApp, plistUpdate)

    // A failed removal is only logged, and the move below still runs.
    if (File(linkAppBundlePath).exists()) {
      if (!removeFileOrDir(File(linkAppBundlePath))) {
        Logger.error("Failed to remove existing Linkapp: $linkAppBundlePath")
      }
    }

    // Move to destination
    try {
      Processes.executeProcessAndWait( File("/bin/mv"), listOf(unpackedInternalToolApp.canonicalPath, linkAppBundlePath))
    } catch (t: Throwable) {
      throw errorResult("Failed to create link app at $linkAppBundlePath to $originalApp: ${t.message}", t)
    }

    // Update Dock icon if it is or was a link to the installed Application
    if (NativeInteropMacOs.updateDockedAppPathMac(item.channel.channelDirectory.absolutePath, item.applicationDir.absolutePath) && restartDock) {
      Logger.info("Update docked app for ${item.channel.channelDirectory}")

      // killall is looked up first, with /usr/bin/killall as the fallback.
      val exe = StandardPaths.findExecutable("killall") ?: File("/usr/bin/killall")

      try {
        Processes.executeProcessAndWait(exe, listOf("Dock"))
      }
      catch (t: Throwable) {
        Logger.error("Failed to 'killall Dock': ${t.message}")
      }
    }
  }

  /**
   * A launcher that is already gone is not an error. A launcher that exists but cannot be removed
   * throws an error result.
   */
  private fun removeLinkApp(item: LocalFeedItem) {
    val symlinkPath = retrieveItemHelperPath(item)
    val fileToRemove = File(symlinkPath)
    Logger.debug("Resolved symlink file path $fileToRemove")

    if (fileToRemove.exists()) {
      if (!removeFileOrDir(fileToRemove)) {
        throw errorResult("Failed to remove symlink $fileToRemove. ")
      }
    }
  }

  /**
   * Returns true whenever executeProcessAndWait returns and false only when it throws. Callers
   * therefore see failure only as an exception from running rm.
   */
  private fun removeFileOrDir(file: File): Boolean {
    return try {
      Processes.executeProcessAndWait(File("/bin/rm"), listOf("-rf", file.absolutePath))
      true
    }
    catch (t: Throwable) {
      false
    }
  }
}

package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.parseJsonObject
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.set
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.logsDirectory
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

/**
 * Reads the "packages" JSON in each subdirectory of the Installations folder and takes the VS
 * version plus the host's short name, hive and wave from it. A directory without the file is
 * skipped, and a file that fails to parse is logged and skipped, so one broken install does not
 * hide the others.
 */
private fun detectInstalledDotNetTools(): List<InstalledDotNetTool> {
  val localAppDataPath = Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData)
  val installRoot = File(localAppDataPath).div("JetBrains").div("Installations")
  Logger.info(".NET tools install root: $installRoot")

  val result = mutableListOf<InstalledDotNetTool>()

  // listFiles returns null when the root is missing or is not a directory, so an absent folder
  // yields no tools rather than an error.
  val roots = installRoot.listFiles() ?: run {
    Logger.info(".NET tools install root not found at $installRoot")
    return emptyList()
  }

  roots.forEach { installDir ->
    val packagesFile = installDir.div("packages")
    if (!packagesFile.exists()) {
      Logger.info("Packages file is missing, skipping directory: $packagesFile")
      return@forEach
    }

    try {
      val json = parseJsonObject(packagesFile.readBytes(), packagesFile.path)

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

/**
 * Serves as the joinToString transform in the "too many .exe files" error, so installers are
 * listed by name without their extension.
 */
private object ReSharperInstallerExeNameFormatter : (File) -> String {
    override fun invoke(exeFile: File): String = exeFile.nameWithoutExtension
}

/**
 * Calls ReSharper installers to register/unregister R# builds.
 */
class ReSharperInstaller(
  private val settingsManager: ChannelSettingsManager,
  private val localFeedItemsProvider: LocalFeedItemsProvider,
  private val progressManager: ProgressManager
) : ApplicationHandler() {
  companion object {
    /**
     * Wraps an executable as a detected local item. The channel directory, channel id and
     * application type all come from the exe's file name, the install directory is the exe's
     * parent folder, and the package is a Windows Copy package whose command is the exe name.
     */
    private fun makeOpenToolFeedItem(toolPath: File, version: String?, build: String?, title: String) : LocalFeedItem {
      val fakeChannelDir = toolPath.name
      val fakeFeedItem = RemoteFeedItem(
        applicationType = fakeChannelDir,
        name = title,
        build = build ?: "",
        version = version ?: "",
        `package` = ApplicationPackage(
          RemoteOs.Windows,
          ApplicationPackageType.Copy,
          "",
          0L,
          command = toolPath.name
        ),
        iconUrl = getIconUrlFromExe(toolPath)
      )

      return LocalFeedItem.detectedApplication(
        feedItem = fakeFeedItem,
        installDir = toolPath.parent,
        channel = LocalChannel(isDetected = true, channelDirectory = toolPath, applicationType = "chan", channelId = toolPath.name, isInstalling = false)
      )
    }

    private fun addTool(tools: List<InstalledDotNetTool>, wave: Int, hive: String, toolName: String, exeNames: List<String>, rootItem: RemoteFeedItem, toolsList: MutableList<LocalFeedItem>) {
      for (tool in tools
        .filter { it.shortName == toolName && it.wave == wave && it.hive == hive }) {
        val exe = exeNames
          .map { tool.path / it }
          .firstOrNull { it.exists() }

        if (exe != null)
          toolsList.add(makeOpenToolFeedItem(exe, version = rootItem.version, build = rootItem.build, title = toolName))
        else
          Logger.warn("Tool $toolName wave $wave hive $hive was detected at '${tool.path}', but any of known executables (${exeNames.joinToString()}) were not found under it")
      }
    }

    /**
     * Get the list of dotPeek/dotTrace/etc. to add to the Open dropdown.
     */
    fun getOpenFeedItems(
      localDetectedFeed: List<LocalFeedItem>,
      localEntry: ApplicationManagerModelLocalEntry
    ): List<LocalFeedItem> {
      if (localEntry.localItem.feedItem.resharper == null) {
        // Not R#, no "Open" yet
        return emptyList()
      }

      // wave is the first segment of the build number
      val wave = localEntry.rootItem.build.split('.').first().toIntOrNull()
        ?: return emptyList() // Invalid R# build, no "Open" yet

      // The hive comes from the entry's channel settings, so a channel that was never registered
      // has no hive and gets no Open items.
      val hive = getHiveFromChannelSettings(localEntry.settings)
        ?: return emptyList() // No hive, no "Open" yet
      // The Installations folder is rescanned on every call; nothing is cached.
      val dotNetTools = detectInstalledDotNetTools()

      val toolsList = mutableListOf<LocalFeedItem>()
      for (vs in localDetectedFeed) {
        if (!VisualStudio.isVisualStudioApplicationType(vs.applicationType))
          continue

        if (VisualStudio.getHive(vs) != hive)
          continue

        // VS major version is the first segment of the build number
        val vsMajorVersion = vs.build.split('.').first().toIntOrNull() ?: continue
        val instanceId = VisualStudio.getInstanceId(vs)
        // An instance id turns the hive into "_" + id + hive, which is how platform tools for a
        // specific VS instance are recorded.
        val hiveToMatch = if (instanceId != null) "_" + instanceId + hive else hive
        if (dotNetTools.any {
            it.shortName == "ReSharperPlatformVs${vsMajorVersion}"
              && it.hive == hiveToMatch
              && it.wave == wave
          }) {
          // There is a ReSharper platform tool for this VS version + hive + wave
          toolsList.add(vs)
        }
      }

      // These calls fix the dropdown order: Visual Studio instances first, then dotPeek,
      // dotMemory, dotTrace and dotCover.
      addTool(dotNetTools, wave, hive, "dotPeek", listOf("dotPeek64.exe"), localEntry.rootItem, toolsList)
      addTool(dotNetTools, wave, hive, "dotMemory", listOf("dotMemory.UI.64.exe", "dotMemory64.exe"), localEntry.rootItem, toolsList)
      addTool(dotNetTools, wave, hive, "dotTrace", listOf("dotTrace64.exe"), localEntry.rootItem, toolsList)
      addTool(dotNetTools, wave, hive, "dotCover", listOf("dotCover.Shell.exe"), localEntry.rootItem, toolsList)

      val map = localEntry.localItem.feedItem.toJson().toMutableMap()

      map.put("is_private_open_item", true)
      map.put("custom_open_item_name", "resharper_settings")

      val featurePackage = map["package"].toObject().toMutableMap()
      featurePackage.put("arguments", "/Hive=" + hive)
      map["package"] = featurePackage

      // When the channel runs as administrator, every returned item inherits that. Missing
      // settings count as false.
      val toolsWithRunAsAdmin = localEntry.settings?.runAsAdmin ?: false
      return if (toolsWithRunAsAdmin)
        toolsList.map { it.withRunAsAdministrator(true) }
      else
        toolsList
    }

    fun getHiveFromChannelSettings(channel_settings: ChannelSettings?): String? = channel_settings?.resharper?.hive

    /**
     * Requires exactly one .exe directly inside installPath. A missing directory, no executables
     * or several executables each throw IllegalStateException, and the last case lists the names
     * found.
     */
    fun getReSharperInstallerExe(installPath: File): File {
      val allInstallers: Array<File> = installPath.listFiles { _, name -> name.endsWith(".exe") }
        ?: throw IllegalStateException ("Install path is not found: $installPath")

      return allInstallers.singleOrNull()
        ?: throw if (allInstallers.isEmpty())
          IllegalStateException("No ReSharper installers at $installPath")
        else
          IllegalStateException("Too many .exe files at '$installPath': " + allInstallers.joinToString(transform = ReSharperInstallerExeNameFormatter))
    }

    /**
     * Replaces "%HIVE%" in each argument with the given hive name.
     */
    fun prepareProcessArgs(
      user_provided_args: List<String>,
      hive: String
    ): List<String> {
      return user_provided_args.map { arg -> arg.replace("%HIVE%", hive) }
    }
  }

  override val name: String
    get() = "ReSharper Installer"

  private fun isReSharperItem(item: LocalFeedItem): Boolean {
    return item.feedItem.resharper != null
  }

  /**
   * A fresh install and a build change both go through activation. Whether the installer actually
   * runs depends on the active build stored for the channel.
   */
  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    if (isReSharperItem(item))
      callReSharperInstaller(item)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    if (isReSharperItem(item))
      callReSharperInstaller(item)
  }

  override suspend fun onApplicationRemoved(item: LocalFeedItem) {

  }

  /**
   * Deactivation runs before the files are removed because it needs the installer executable in
   * the install directory.
   */
  override suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
    if (isReSharperItem(item))
      callReSharperUninstaller(item)
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {

  }

  /**
   * Collects the hive of every channel of the given application type. Each channel's settings are
   * loaded once, since items are deduplicated by channel id. runBlocking blocks the calling thread
   * for each load.
   */
  fun getExistingHives(application_type: String): Set<String> {
    val seenChannels = mutableSetOf<String>()

    val existingHives = mutableSetOf<String>()
    for (item in localFeedItemsProvider.localItems.value) {
      if (item.applicationType != application_type)
        continue

      if (item.channelId in seenChannels)
        continue

      seenChannels.add(item.channelId)

      val channelSettings = runBlocking {
        settingsManager.loadChannelSettings(item)
      }

      val hive = getHiveFromChannelSettings(channelSettings)

      if (hive != null)
        existingHives.add(hive)
    }
    return existingHives
  }

  fun pickNewHiveName(application_type: String): String {
    val existingHives = getExistingHives(application_type)

    // The empty hive name is used first
    if (!existingHives.contains(""))
      return ""

    // Otherwise take the first unused "ReSharperN"
    val prefix = "ReSharper";
    for (i in 0..99_999) {
      val hiveName = prefix + i
      if (!existingHives.contains(hiveName))
        return hiveName
    }

    error("Unable to pick a new hive name. Existing hives: " + existingHives.joinToString())
  }

  /**
   * Returns the stored hive or creates one. A new name is written to the channel settings
   * immediately, so later calls for the same channel reuse it.
   */
  suspend fun getHive(item: LocalFeedItem): String {
    val channelSettings = settingsManager.loadChannelSettings(item)
    val hiveFromSettings = getHiveFromChannelSettings(channelSettings)
    if (hiveFromSettings != null)
      return hiveFromSettings

    // There is no hive name for the current item yet
    val newHiveName = pickNewHiveName(item.applicationType)
    Logger.info("Generated new unused hive name '$newHiveName'")
    settingsManager.updateSettings(item.channel, SetReSharperHive(newHiveName))
    return newHiveName
  }

  suspend fun getActiveBuild(channel: LocalChannel): String? = settingsManager.loadChannelSettings(channel)?.resharper?.activeBuild
  suspend fun setActiveBuild(channel: LocalChannel, activeBuild: String) {
    settingsManager.updateSettings(channel, SetReSharperActiveBuild(activeBuild))
  }

  /**
   * Runs the ReSharper installer to activate or deactivate the item's build in its hive,
   * recording the active build in the channel settings.
   */
  private suspend fun callReSharperInstallerWithoutProgress(item: LocalFeedItem, activate: Boolean) {
    // The hive is resolved, and possibly created and saved, before the installer lookup, so a
    // missing executable still leaves the new hive stored.
    val resharperData = item.feedItem.resharper ?: throw IllegalStateException("Not a R# local item")
    val hive = getHive(item)
    val installerExe = getReSharperInstallerExe(File(item.installDir))
    val channel = item.channel
    val currentActivatedBuild = getActiveBuild(channel) ?: ""

    lateinit var args: List<String>
    lateinit var newBuild: String

    // With activate set: no active build runs firstInstallArgs, the same build does nothing, and a
    // different build runs subsequentInstallArgs. With activate cleared: nothing active or a
    // different build does nothing, and the same build runs uninstallArgs and clears the stored
    // build to "".
    if (activate) {
      if (currentActivatedBuild.isNotEmpty()) {
        Logger.info("ReSharperInstaller: current activated build is $currentActivatedBuild")
        Logger.info("ReSharperInstaller: requested to activate build ${item.feedItem.build}")

        if (currentActivatedBuild == item.feedItem.build) {
          // If we're asked to "change" the "active" build of R# but to the same currently activated build,
          // there is no need to do anything
          Logger.info("ReSharperInstaller: requested to activate the same build as already activated, no actions taken")
          return
        }

        args = resharperData.subsequentInstallArgs
        newBuild = item.feedItem.build
      }
      else {
        Logger.info("ReSharperInstaller: no activated builds in this channel, calling installer for the first time")
        args = resharperData.firstInstallArgs
        newBuild = item.feedItem.build
      }
    } else {
      if (currentActivatedBuild.isEmpty()) {
        Logger.info("ReSharperInstaller: no ReSharper versions registered in the system before, no actions taken")
        return
      }

      Logger.info("ReSharperInstaller: current activated build is $currentActivatedBuild")
      Logger.info("ReSharperInstaller: requested to deactivate build ${item.feedItem.build}")

      if (currentActivatedBuild != item.feedItem.build) {
        Logger.info("ReSharperInstaller: requested to deactivate a different build, no actions taken")
        return
      }

      args = resharperData.uninstallArgs
      newBuild = ""
    }

    val preprocessedArguments = prepareProcessArgs(args, hive)
    // Adds a log file in the logs directory named by a second-resolution timestamp, so two runs
    // within the same second share the name.
    val preprocessedArgumentsAndLogging = preprocessedArguments + listOf(
      "/LogFile=" +
        (logsDirectory / "ReSharperInstaller-${DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now())}.txt").toString()
    )

    // Installer launch failures are logged and rethrown, so the caller sees the failure.
    try {
      Processes.executeProcessAndWait(installerExe, preprocessedArgumentsAndLogging)
    }
    catch (ex: Throwable) {
      Logger.warn(ex, "Unable to run R# installer")
      // Rethrowing skips the settings update below, so the channel keeps its previous active build
      // after a failed launch.
      throw ex
    }

    // The active build is recorded after the installer runs
    setActiveBuild(channel, newBuild)
  }

  private suspend fun callReSharperUninstaller(item: LocalFeedItem) {
    val progressTitle = i18n.tr("Removing…")
    Logger.info(progressTitle)

    // The indeterminate progress is advanced and closed on both the failure and success paths, and
    // failures are rethrown to the caller.
    val progress = progressManager.createProgress(progressTitle, ActionProgress.ProgressType.INDETERMINATE)
    try {
      callReSharperInstallerWithoutProgress(item, false)
    } catch (e: Throwable) {
      progress.advance(1)
      progress.close()
      throw e
    }

    progress.advance(1)
    progress.close()
  }

  private suspend fun callReSharperInstaller(item: LocalFeedItem) {
    Logger.info("Registering ${item.feedItem.presentableFullNameAndVersion} in the system")

    val progressTitle = i18n.tr("Registering…")
    // This follows the same progress pattern as uninstall, with activation requested.
    val progress = progressManager.createProgress(progressTitle, ActionProgress.ProgressType.INDETERMINATE)

    try {
      callReSharperInstallerWithoutProgress(item, true)
    } catch (e: Throwable) {
      progress.advance(1)
      progress.close()
      throw e
    }

    progress.advance(1)
    progress.close()
  }
}

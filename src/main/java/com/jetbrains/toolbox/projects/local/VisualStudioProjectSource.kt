/*
 * Collects recently opened Visual Studio solutions on Windows from the per-user registry and turns
 * each existing .sln into a LocalProject. For each Visual Studio version key that matches an
 * installed feed item, getProjects reads that version's recent list, trims trailing data, expands
 * environment variables and keeps only absolute paths to existing .sln files. Each project is
 * dated by the newest of the solution and its satellite files, and it gets an opener for that
 * Visual Studio plus one per Rider entry. The Rider list is shared state, replaced by a model
 * collector that requests a rescan when it changes.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.ApplicationManagerModelHolder
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.projects.ProjectSource
import com.jetbrains.toolbox.projects.SerializedFileManager
import com.jetbrains.toolbox.projects.local.LocalProjectsHelper.mergeProjects
import com.jetbrains.toolbox.datamodel.toISOString
import com.jetbrains.toolbox.expandEnvironmentVariables
import com.jetbrains.toolbox.findVsFeedItem
import java.io.File
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import okhttp3.internal.toImmutableList
import org.tinylog.kotlin.Logger

/**
 * Search for projects for all installed versions of Visual Studio.
 * The recent solutions are read from the Windows registry.
 */
class VisualStudioProjectSource(
  private val modelHolder: ApplicationManagerModelHolder,
  private val localFeed: LocalApplications,
  fileManager: SerializedFileManager<List<LocalProject>>,
  coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ProjectSource<LocalProject>(fileManager, 500.milliseconds, coroutineContext) {

  /**
   * Read by getProjects on the update path and replaced by the collector below; it starts empty,
   * so a scan before the first model emission lists no Rider openers. Declared before init, which
   * starts both.
   */
  private var riderFeedItems: List<ApplicationManagerModelLocalEntry> = emptyList()

  init {
    launch {
      // collectLatest drops unfinished handling of an older model once a newer one arrives.
      modelHolder.model.collectLatest {
        val newRiderFeedItems = it.localEntries.filter { entry -> entry.applicationType == "Rider" }
        // List equality keeps model emissions that leave the Rider entries unchanged from
        // triggering a rescan.
        if (newRiderFeedItems != riderFeedItems) {
          riderFeedItems = newRiderFeedItems.toImmutableList()
          updateRequest.emit(ProjectSourceUpdateReason.LOCAL_TOOLS_CHANGED)
        }
      }
    }
    // This runs after the collector is launched, so the collector has already started when
    // updating begins.
    startUpdating()
  }

  /**
   * The callback requests a rescan tagged LOCAL_TOOLS_EMPTY; when it fires is up to
   * LocalSourceFilter, which gets the current projects and a 10-second delay.
   */
  override fun getFilter() = LocalSourceFilter(projects = projects.value, modelHolder = modelHolder, delay = 10.seconds) {
    updateRequest.emit(ProjectSourceUpdateReason.LOCAL_TOOLS_EMPTY)
  }

  override suspend fun getProjects(): List<LocalProject> {
    val projects = mutableListOf<LocalProject>()

    // On other systems the result is an empty list.
    if (!OS.isWindows) return projects

    // One snapshot of the detected items is used for the whole scan.
    val vsInstances = localFeed.detectedItems.value
    val v14 = Version("14.0")
    val vsBaseRegPath = "SOFTWARE\\Microsoft\\VisualStudio"
    Win32Integration.listRegKeys(
      hkey = Win32Integration.RegistryHive.RegistryHive_HKCU,
      subKey = vsBaseRegPath
    ).forEach { vsVersion ->
      val feedItem = findVsFeedItem(vsInstances, "VisualStudio$vsVersion")
      if (feedItem == null) {
        Logger.info("recent projects search for Visual Studio$vsVersion is ignored since it isn't installed")
        return@forEach
      }
      // Version "15.0" compares at or above "14.0" and reads MRUItems with a single "|" separator,
      // while "12.0" falls below and reads ProjectMRUList with "||".
      val isVs14OrNewer = v14.compareTo(Version(vsVersion)) <= 0
      val key =
        if (isVs14OrNewer) "$vsBaseRegPath\\$vsVersion\\MRUItems\\{a9c4a31f-f9cb-47a9-abc0-49ce82d0b3ac}\\Items"
        else "$vsBaseRegPath\\$vsVersion\\ProjectMRUList"
      val regKeyName = Win32Integration.RegistryHive.RegistryHive_HKCU
      Win32Integration.listRegValues(regKeyName, key).forEach { valueName ->
        var slnFilePath = Win32Integration.readRegValue(regKeyName, key, valueName)
        val separatorIndex = slnFilePath.indexOf(
          if (isVs14OrNewer) "|" else "||", ignoreCase = false
        )
        // Only a separator found after the first character trims the value. When it is missing
        // (index -1) or at the start (index 0), the whole value is kept.
        if (separatorIndex > 0) {
          slnFilePath = slnFilePath.take(separatorIndex)
        }
        if (!slnFilePath.endsWith(".sln", true)) {
          Logger.info("file name in registry value $valueName key $key doesn't end with '.sln', skipping")
          return@forEach
        }

        // Environment variables are expanded before the absolute and exists checks, so paths
        // stored with variables can still pass them.
        val expandedSlnFilePath = slnFilePath.expandEnvironmentVariables()
        if (slnFilePath != expandedSlnFilePath) {
          Logger.info("expanded file name $slnFilePath to $expandedSlnFilePath")
        }
        slnFilePath = expandedSlnFilePath

        val slnFile = File(slnFilePath)
        if (!slnFile.isAbsolute) {
          Logger.info("file path $slnFilePath in registry value $valueName key $key isn't absolute, skipping")
          return@forEach
        }
        if (!slnFile.exists()) {
          Logger.info("file $slnFilePath in registry value $valueName key $key doesn't exist, skipping")
          return@forEach
        }
        // Satellite files next to the solution may have been touched more recently than the .sln itself
        var lastAccessGuessed = slnFile.lastModified()
        // A missing satellite file reports lastModified 0, so it never raises the guess.
        listOf(".sdf", ".suo", ".v12.suo").forEach { ext ->
          val satelliteFile = File(slnFile.parentFile.canonicalPath + StandardPaths.separator + slnFile.nameWithoutExtension + ext)
          val lastModified = satelliteFile.lastModified()
          if (lastModified > lastAccessGuessed) {
            lastAccessGuessed = lastModified
          }

        }
        Logger.debug(
          "adding recent project file ${slnFile.absolutePath} last access guessed time ${
            Instant.ofEpochMilli(
              lastAccessGuessed
            ).toISOString()
          }"
        )

        val project = LocalProject(
          name = slnFile.nameWithoutExtension,
          path = slnFile.absolutePath,
          displayPath = slnFile.absolutePath,
          lastModified = kotlinx.datetime.Instant.fromEpochMilliseconds(lastAccessGuessed)
        )

        val openItems = mutableListOf<OpenItem>()
        // The Visual Studio opener has an empty custom name, while each Rider opener below keeps
        // its entry's customName.
        openItems.add(OpenItem.fromFeedItem(feedItem, "", project.lastModified))

        riderFeedItems.forEach { riderEntry ->
          openItems.add(
            OpenItem.fromFeedItem(
              riderEntry.localItem, riderEntry.customName,
              project.lastModified
            )
          )
        }

        projects.add(
          project.copy(
            openItems = project.openItems + openItems
          )
        )
      }
    }
    // The same solution can come from several version keys or registry values, so the list goes
    // through mergeProjects before it is returned.
    return projects.mergeProjects()
  }
}

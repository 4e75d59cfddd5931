package com.jetbrains.toolbox.projects

import com.jetbrains.toolbox.ApplicationManagerModel
import com.jetbrains.toolbox.ApplicationManagerModelHolder
import com.jetbrains.toolbox.DetectedApplicationHistory
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ProjectCache
import com.jetbrains.toolbox.accounts.SignInHarness.Companion.fake
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.projects.local.IntelliJProjectSource
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer

/**
 * Installed IDEs in [dir] as the app finds them: each build has its `.feed` marker naming its config folder, whose
 * options/recentProjects.xml lists recent projects; its command, bin/ide.sh, logs its arguments to [launches].
 */
class FakeIdes(val dir: File) : ApplicationManagerModelHolder {
  /**
   * Starts empty; each install adds one local entry.
   */
  override val model = MutableStateFlow(ApplicationManagerModel(emptyList(), emptyList()))
  val launches = File(dir, "launches.log")

  /** A project folder with its .idea (and a .name when [name] is given). */
  fun project(folder: String, name: String? = null) = File(dir, "projects/$folder").apply {
    File(this, ".idea").mkdirs()
    // The workspace file's time is set one hour (3_600_000 ms) into the past.
    File(this, ".idea/workspace.xml").apply { writeText("<project/>"); setLastModified(System.currentTimeMillis() - 3_600_000) }
    name?.let { File(this, ".idea/.name").writeText(it) }
  }

  /** Installs the IDE [id] with [projects] as its recent ones, and puts it in the model; returns its build. */
  fun install(id: String, vararg projects: File, showSingleProject: Boolean = true): LocalFeedItem {
    val config = File(dir, "config/$id/options").apply { mkdirs() }
    // Recent projects are listed in the order they are passed to install.
    File(config, "recentProjects.xml").writeText("""<application><component name="RecentProjectsManager">
      <option name="recentPaths"><list>${projects.joinToString("") { "<option value=\"${it.path}\"/>" }}</list></option>
      </component></application>""")
    // The build folder's name matches the feed item's build, "<id>-1", in channel ch-0.
    val build = File(dir, "apps/$id/ch-0/$id-1")
    File(build, "bin/ide.sh").apply {
      parentFile.mkdirs()
      // Appends one line, "<id> <arguments>", to launches.log; \$* is escaped so that the shell,
      // not Kotlin, expands it.
      writeText("#!/bin/sh\necho \"$id \$*\" >> '${launches.path}'\n")
      // The feed's command is bin/ide.sh, so the script must be executable for a launch to work.
      setExecutable(true)
    }
    // idea.config.path is config/<id>, whose options folder holds the recentProjects.xml written
    // above.
    val feedItem = jsonx.decodeFromString(RemoteFeedItem.serializer(), """{"id": "$id", "name": "$id", "version": "1", "build": "$id-1",
      "package": {"os": "linux", "type": "tar.gz", "url": "", "size": 0, "command": "bin/ide.sh"},
      "intellij_platform": {"config": [{"directory": "$id", "recent_projects_filename": "recentProjects.xml",
        "show_single_project": $showSingleProject}], "default_config_directories": {"idea.config.path": "${config.parent}"}}}""")
    val item = LocalFeedItem.localApplication(feedItem, build.path, build.path, LocalChannel(false, build.parentFile, id, "ch-0", false))
    // The entry is marked with DetectedApplicationHistory as its root feed item.
    val entry = ApplicationManagerModelLocalEntry(item).apply { setRootFeedItem(DetectedApplicationHistory) }
    // A new model replaces the old one, so collectors of the flow receive a new value.
    model.value = ApplicationManagerModel(model.value.localEntries + entry, emptyList())
    return item
  }

  /** The IntelliJ project source over these IDEs, as createToolboxServices builds it. */
  fun source() = IntelliJProjectSource(this, ProjectCache(), fake { name, _ -> if (name == "getOldConfigPaths") emptyList<String>() else null },
    fileManager = SerializedFileManager(File(dir, "intellij_projects.json"), ListSerializer(LocalProject.serializer())))
}

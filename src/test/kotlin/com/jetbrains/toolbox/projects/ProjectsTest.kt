/*
 * Checks project listing against fake IDE installs in a temporary folder. FakeIdes makes project
 * folders and IDE config folders; its source() reads them. ProjectManagerImpl merges one or more
 * sources, adds git origins through SpaceVcsInfoProvider, and applies favourite and hidden marks
 * from settings. Results that arrive asynchronously are awaited by polling with waitFor. A fixed
 * sleep is used only where an empty list is both the starting value and the expected one. Space
 * lookups go through a faked service whose only live answer is the connected flow, so a test
 * connects an instance by assigning to that flow.
 */
package com.jetbrains.toolbox.projects

import com.jetbrains.toolbox.ApplicationRunAction
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.HostResolver
import com.jetbrains.toolbox.accounts.SignInHarness.Companion.fake
import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.projects.remote.SpaceVcsInfoProvider
import com.jetbrains.toolbox.testSettings
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class ProjectsTest {
  @TempDir
  lateinit var dir: File

  /**
   * Instances the faked Space service reports as connected. The flow stays empty until the last
   * test assigns one, and the provider then sees it on its next call.
   */
  private val connected = MutableStateFlow(emptyList<SpaceServiceInstance>())
  /**
   * The handler answers a call named getServiceInstances with the connected flow, and null for any
   * other name.
   */
  private val spaceService: SpaceService = fake { name, _ -> if (name == "getServiceInstances") connected else null }

  /**
   * Polls value every 50 ms until until accepts it, and fails with a timeout after 10 s. The value
   * is read once more after the check passes, and that read is what is returned.
   */
  private suspend fun <T> waitFor(value: () -> T, until: (T) -> Boolean): T = withTimeout(10_000) {
    while (!until(value())) delay(50)
    value()
  }

  @Test
  fun `the recent projects of an installed IDE are read from its config folder and kept for the next start`(): Unit = runBlocking {
    val ides = FakeIdes(dir)
    val alpha = ides.project("alpha", name = "Alpha App")
    val beta = ides.project("beta")
    // The third path is never created by ides.project, and the expected list below leaves it out.
    ides.install("FakeIDE", alpha, beta, File(dir, "projects/gone"))

    val source = ides.source()
    // Sorted by name so the comparison does not depend on the order in which the source lists the
    // projects.
    val projects = waitFor({ source.projects.value }) { it.isNotEmpty() }.sortedBy { it.name }
    assertEquals(listOf("Alpha App" to alpha.canonicalPath, "beta" to beta.canonicalPath), projects.map { it.name to it.path })
    // Every open item of both projects has the same single key, so one install gives one opener.
    assertEquals(listOf("FakeIDE--ch-0"), projects.flatMap { p -> p.openItems.map { it.key } }.distinct())
    // the list is saved, so the next start shows it before reading the IDE's files again
    waitFor({ File(dir, "intellij_projects.json").takeIf { it.exists() }?.readText() }) { it?.contains("Alpha App") == true }
    // The fresh source's .value is read at once, with no waiting, so an equal list shows that it
    // comes from the saved intellij_projects.json.
    source.cancel()
    assertEquals(projects, ides.source().projects.value.sortedBy { it.name })
  }

  @Test
  fun `an IDE that shows no single project lists none when it has one`(): Unit = runBlocking {
    val ides = FakeIdes(dir)
    ides.install("FakeIDE", ides.project("alpha"), showSingleProject = false)
    val source = ides.source()
    // A fixed wait, because the expected empty list is also the starting value and so gives
    // waitFor nothing to wait for.
    delay(1500)
    assertEquals(emptyList(), source.projects.value)
  }

  @Test
  fun `the same project in two IDEs is one project, with both IDEs to open it and its git origin`(): Unit = runBlocking {
    val ides = FakeIdes(dir)
    val alpha = ides.project("alpha")
    File(alpha, ".git").mkdirs()
    // A minimal git config. Its origin URL should come back as alpha's only VcsInfo, with no Space
    // tag, since its host is not listed and no instance is connected.
    File(alpha, ".git/config").writeText("[core]\n\tbare = false\n[remote \"origin\"]\n\turl = https://git.example.test/team/alpha.git\n")
    ides.install("FakeIDE", alpha, ides.project("beta"))
    ides.install("OtherIDE", alpha)
    // One source holding both IDEs; the manager is what turns the two alpha entries into one
    // project.
    val manager = ProjectManagerImpl(listOf(ides.source()), fake(), SpaceVcsInfoProvider(spaceService, HostResolver()), testSettings(dir))

    // A project with two open items means alpha from both IDEs has been merged.
    val projects = waitFor({ manager.state.value.localProjects }) { p -> p.any { it.openItems.size == 2 } }
    assertEquals(listOf("alpha", "beta"), projects.map { it.name }.sorted())
    val merged = projects.single { it.name == "alpha" }
    assertEquals(setOf("FakeIDE", "OtherIDE"), merged.openItems.map { it.applicationType }.toSet())
    assertEquals(setOf(VcsInfo("https://git.example.test/team/alpha.git")), merged.vcsInfo)
  }

  @Test
  fun `a favourite is marked, a hidden project leaves the list and comes back once it is opened again`(): Unit = runBlocking {
    val ides = FakeIdes(dir)
    val alpha = ides.project("alpha")
    val beta = ides.project("beta")
    ides.install("FakeIDE", alpha, beta)
    val settings = testSettings(dir)
    val manager = ProjectManagerImpl(listOf(ides.source()), fake(), SpaceVcsInfoProvider(spaceService, HostResolver()), settings)
    waitFor({ manager.state.value.localProjects }) { it.size == 2 }

    // Applies an edit the way the app does: update the settings flow, then hand the manager both
    // the old and the new value.
    suspend fun change(edit: (com.jetbrains.toolbox.datamodel.SelfSettings) -> com.jetbrains.toolbox.datamodel.SelfSettings) {
      val old = settings.settings.value
      settings.settings.update(edit)
      manager.onSettingsChange(old, settings.settings.value)
    }
    change { it.markProjectFavorite(beta.canonicalPath, true) }
    // Checked right after change returns, with no waiting, so the favourite mark must already be
    // in the state.
    assertEquals(setOf("beta" to true, "alpha" to false), manager.state.value.localProjects.map { it.name to it.favorite }.toSet())

    change { it.markProjectHidden(alpha.canonicalPath, true) }
    assertEquals(listOf("beta"), manager.state.value.localProjects.map(LocalProject::name))

    // opened again after it was hidden: its workspace is newer than the hiding
    File(alpha, ".idea/workspace.xml").setLastModified(System.currentTimeMillis() + 60_000)
    File(dir, "config/FakeIDE/options/recentProjects.xml").setLastModified(System.currentTimeMillis() + 60_000)
    manager.refreshModel(com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason.PROJECTS_TAB_OPENED)
    waitFor({ manager.state.value.localProjects }) { it.size == 2 }
    // Opening the project again clears its hidden mark in the settings, not only in the shown
    // list.
    assertEquals(emptyMap(), settings.settings.value.hiddenProjects)
  }

  @Test
  fun `a project opens in its IDE, which is given the project's path`() {
    val ides = FakeIdes(dir)
    val alpha = ides.project("alpha")
    val ide = ides.install("FakeIDE", alpha)
    // Starts FakeIDE with alpha's path; the fake install records each launch in ides.launches.
    ApplicationRunAction(ide, ChannelSettingsManager()).startActivateProject(alpha.path)
    // Waits up to 10 s for the launch record, then expects the IDE name followed by the path.
    assertEquals("FakeIDE ${alpha.path}", runBlocking { waitFor({ ides.launches.takeIf { it.exists() }?.readText()?.trim() }) { it != null } })
  }

  @Test
  fun `a project's git origin is tagged as Space when a listed Space project, Space cloud or a connected instance has it`() {
    val provider = SpaceVcsInfoProvider(spaceService, HostResolver())
    // Case one: a URL found in the map is tagged Space with the host the map gives it. The GitHub
    // URL matches nothing and is left out of the result.
    val listed = "ssh://git@git.acme.test/acme/demo/app.git"
    assertEquals(listOf(VcsInfo(listed, RepoProvider(RepoType.Space, "acme.test"))),
      provider.provideInfosIfExist(mapOf(listed to "acme.test"), setOf(VcsInfo(listed), VcsInfo("https://github.com/x/y.git"))))
    // Case two: a URL on the Space cloud host is tagged with the first path segment as subdomain,
    // so acme/demo/app.git gives acme on the cloud host.
    val cloud = "https://git.jetbrains.space/acme/demo/app.git"
    assertEquals(listOf(VcsInfo(cloud, RepoProvider(RepoType.Space, "acme.jetbrains.space"))),
      provider.provideInfosIfExist(emptyMap(), setOf(VcsInfo(cloud), VcsInfo("https://github.com/x/y.git"))))
    val scp = "git@git.other.test:a/b.git"
    // Case three: an scp-style URL on a host that no listed project, cloud host or connected
    // instance has gives an empty list.
    assertTrue(provider.provideInfosIfExist(emptyMap(), setOf(VcsInfo(scp))).isEmpty())
    connected.value = listOf(SpaceServiceInstance(SpaceAccount("Ann", "Example", "ann", "Other", null, "https://other.test", null, null), spaceService))
    assertEquals(listOf(VcsInfo(scp, RepoProvider(RepoType.Space, "other.test"))), provider.provideInfosIfExist(emptyMap(), setOf(VcsInfo(scp))))
  }
}

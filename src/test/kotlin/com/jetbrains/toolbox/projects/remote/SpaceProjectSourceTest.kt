/*
 * Runs a full Space sign-in against a local sign-in server. It checks that SpaceProjectSource
 * lists the starred projects on its own and drops them after sign-out. SignInHarness gives the app
 * side: download manager, accounts, protocol handler, and a channel of pages the app asked to
 * open. SpaceServiceImpl drives the connection. The source is built before sign-in and gets no
 * request until the sign-out step.
 */
package com.jetbrains.toolbox.projects.remote

import com.jetbrains.toolbox.accounts.SignInHarness
import com.jetbrains.toolbox.accounts.SignInStandIn
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.projects.SerializedFileManager
import com.jetbrains.toolbox.services.SpaceServiceImpl
import java.io.File
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import org.junit.jupiter.api.io.TempDir

class SpaceProjectSourceTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `a Space sign-in lists the starred projects, without being asked, and none once signed out`(): Unit = runBlocking {
    SignInStandIn().use { server ->
      SignInHarness(dir, server.base).use { app ->
        // the source is there from the start, as in the app
        val source = SpaceProjectSource(app.downloadManager, app.space,
          SerializedFileManager(File(dir, "space_projects.json"), ListSerializer(RemoteProject.serializer())))
        val service = SpaceServiceImpl(app.space, SpaceInstanceVerifier(app.downloadManager))
        service.connect(SpaceServiceConfig(server.base))
        // Acts as the browser: it takes the page the app asked to open, lets the server go through
        // it, and hands the resulting link to the app's protocol handler, which completes the
        // sign-in.
        app.protocolHandler.handle(URI(server.browse(app.opened.receive())))
        // Exactly one connected instance is expected, carrying the server's organisation name.
        val instance = withTimeout(10_000) { service.serviceInstances.first { it.isNotEmpty() } }.single()
        assertEquals("Example Org", instance.name)

        // the sign-in alone brings the projects: nothing else asks the source for an update
        val projects = withTimeout(10_000) { source.projects.first { it.isNotEmpty() } }
        // The project's host is the loopback address the local server runs on.
        assertEquals(listOf(RemoteProject("demo-app", "Demo", "ssh://git@127.0.0.1/demo/demo-app.git", "127.0.0.1")), projects)

        // a sign-out keeps the account (without its token): the list empties when the Projects tab asks again
        service.disconnect(instance.id)
        source.updateRequest.emit(ProjectSourceUpdateReason.PROJECTS_TAB_OPENED)
        // Fails by timeout if the list is still not empty after 10 s.
        withTimeout(10_000) { source.projects.first { it.isEmpty() } }
      }
    }
  }
}

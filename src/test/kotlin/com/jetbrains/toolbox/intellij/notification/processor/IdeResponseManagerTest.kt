/*
 * Sends notifications through IdeResponseManager to an IDE process that reads the build's
 * vmoptions, so it uses the same port file and token the parser looks for.
 * makeChannelVmOptionsFromItemDefault must run before that process starts, because the process is
 * given the resulting vmoptions path. The test checks the answer's status and pid against the
 * process, and nextLine shows the request it received.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.datamodel.IntelliJApiNotification
import com.jetbrains.toolbox.datamodel.NotificationPayload
import com.jetbrains.toolbox.datamodel.Update
import com.jetbrains.toolbox.getChannelVmOptionsPath
import com.jetbrains.toolbox.intellij.IdeSideStandIn
import com.jetbrains.toolbox.intellij.IntellijAddressParser
import com.jetbrains.toolbox.intellij.NoPluginsProxy
import com.jetbrains.toolbox.intellij.fakeIdeItem
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class IdeResponseManagerTest {
    @TempDir
    lateinit var dir: File

    private val ideResponseManager = IdeResponseManager(IdeConnector(), IntellijAddressParser)
    /**
     * The offer carries build 242.2, which the IDE process prints back as the request's build.
     */
    private val offer = IntelliJApiNotification("242.2", "2024.2", NotificationPayload(update = Update("242.2", "2024.2")))

    @Test
    fun `an update offer reaches the running IDE and its accepted answer is read`() = runBlocking {
        val item = fakeIdeItem(dir)
        // the install writes the notification token and port file into the build's vmoptions
        IntelliJSettings.makeChannelVmOptionsFromItemDefault(item, NoPluginsProxy)
        IdeSideStandIn("ide", "--vmoptions", getChannelVmOptionsPath(item).path).use { ide ->
            val answer = ideResponseManager.postNotificationToIntelliJServer(item, "update-notification", offer)
            assertEquals("accepted", answer?.status)
            // The pid equals the process id, so the answer came from this process and not from
            // some other listener.
            assertEquals(ide.pid, answer?.pid)
            assertContains(ide.nextLine(), """"endpoint": "update-notification", "build": "242.2"""")
        }
    }

    @Test
    fun `a declined answer is read and an IDE that is not running gives none`() = runBlocking {
        val item = fakeIdeItem(dir)
        IntelliJSettings.makeChannelVmOptionsFromItemDefault(item, NoPluginsProxy)
        // The --answer flag makes the process reply declined instead of accepted.
        IdeSideStandIn("ide", "--vmoptions", getChannelVmOptionsPath(item).path, "--answer", "declined").use {
            assertEquals("declined", ideResponseManager.postNotificationToIntelliJServer(item, "restart-notification", offer)?.status)
        }
        // Once use has closed the process, the same post yields null.
        assertNull(ideResponseManager.postNotificationToIntelliJServer(item, "update-notification", offer))
    }
}

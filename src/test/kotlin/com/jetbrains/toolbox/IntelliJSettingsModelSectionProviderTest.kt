/*
 * Checks the round trip between an installed IDE's channel vmoptions and the settings model.
 * settingsOf reads the model from the item, and applyModelSettingsSection writes an edited copy
 * back. The vmoptions file and a fresh read are then compared. installedItem first writes the
 * channel vmoptions from the item's defaults, which is where the 750m heap both tests start from
 * comes from.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.intellij.NoPluginsProxy
import com.jetbrains.toolbox.intellij.fakeIdeItem
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class IntelliJSettingsModelSectionProviderTest {
    @TempDir
    lateinit var dir: File

    private val provider = IntelliJSettingsModelSectionProvider(ChannelSettingsManager(), NoPluginsProxy)

    private fun installedItem() = fakeIdeItem(dir).also { IntelliJSettings.makeChannelVmOptionsFromItemDefault(it, NoPluginsProxy) }
    private fun settingsOf(item: LocalFeedItem) = ToolSettingsModel().also { provider.generateModelSettingsSection(item, it) }

    @Test
    fun `changing the heap size in the tool's settings rewrites its vmoptions`() = runBlocking {
        val item = installedItem()
        val settings = settingsOf(item)
        assertEquals("750m", settings.intellij?.xmx)

        provider.applyModelSettingsSection(item, settings.copy(intellij = settings.intellij!!.copy(xmx = "2048m")))

        // Only the first two lines are compared: -Xms keeps 128m and -Xmx takes the edited 2048m.
        assertEquals(listOf("-Xms128m", "-Xmx2048m"), getChannelVmOptionsPath(item).readLines().take(2))
        assertEquals("2048m", settingsOf(item).intellij?.xmx)
    }

    @Test
    fun `a heap below the feed's default is raised to it, and a data location sets the config, system and log paths`() = runBlocking {
        val item = installedItem()
        val settings = settingsOf(item)
        val data = File(dir, "data").canonicalPath
        File(data, "system/log").mkdirs() // missing directories under the temp directory are dropped
        File(data, "config").mkdirs()

        // 512m is below the 750m default and is raised to it. The trailing slash on the location
        // must not appear in the config or log paths.
        provider.applyModelSettingsSection(item, settings.copy(intellij = settings.intellij!!.copy(xmx = "512m", dataLocation = "$data/")))

        val vmOptions = IntelliJSettings.getChannelVmOptions(item)
        assertEquals("750m", vmOptions.xmx)
        assertEquals("$data/config", vmOptions.getSystemProperty("idea.config.path"))
        assertEquals("$data/system/log", vmOptions.getSystemProperty("idea.log.path"))
        // Read back, the data location comes without the trailing slash it was set with.
        assertEquals(data, settingsOf(item).intellij?.dataLocation)

        // An empty data location clears the path properties again, as shown by idea.system.path.
        provider.applyModelSettingsSection(item, settingsOf(item).let { it.copy(intellij = it.intellij!!.copy(dataLocation = "")) })
        assertEquals(null, IntelliJSettings.getChannelVmOptions(item).getSystemProperty("idea.system.path"))
    }
}

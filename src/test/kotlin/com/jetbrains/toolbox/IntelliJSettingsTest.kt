/*
 * Tests vmoptions helpers on fixed text and fake IDE items: merging a user's file from old
 * defaults to new ones, finding a common data folder, and moving the plugins path after an update.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.intellij.NoPluginsProxy
import com.jetbrains.toolbox.intellij.fakeIdeItem
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class IntelliJSettingsTest {
    private val previousDefaults = "-Xms128m\n-Xmx750m\n-XX:ReservedCodeCacheSize=512m\n"
    private val nextDefaults = "-Xms256m\n-Xmx1024m\n-XX:ReservedCodeCacheSize=512m\n-XX:+UseG1GC\n"

    @Test
    fun `an upgrade swaps the old defaults for the new ones and keeps the user's heap and paths`() {
        val upgraded = IntelliJSettings.upgradeVmOptions(
            "-Xms128m\n-Xmx2048m\n-XX:ReservedCodeCacheSize=512m\n-Didea.config.path=/d/config\n", previousDefaults, nextDefaults)
        // Traced: -Xms128m equals the old default and is dropped. -Xmx2048m differs from it and
        // stays. The unchanged code cache line keeps its place. The new -Xms256m and -XX:+UseG1GC
        // are appended, but -Xmx1024m is not, since the user's own -Xmx remains.
        assertEquals(
            listOf("-Xmx2048m", "-XX:ReservedCodeCacheSize=512m", "-Didea.config.path=/d/config", "-Xms256m", "-XX:+UseG1GC"),
            upgraded.lines().filter { it.isNotEmpty() })
    }

    @Test
    fun `an upgrade of an untouched heap takes the new default`() {
        // Every line matches the old defaults, so the heap follows the new default of 1024m.
        assertEquals("1024m", VmOptionsEditor.fromString(IntelliJSettings.upgradeVmOptions(previousDefaults, previousDefaults, nextDefaults)).xmx)
    }

    @Test
    fun `the data location is the common parent of config and system only when they mirror each other`() {
        val parent = File("/tmp/ide-data").canonicalPath
        assertEquals(parent, getCommonDataFolder("$parent/config", "$parent/system"))
        // Backslash separators in one path still give the same parent as slashes.
        assertEquals(parent, getCommonDataFolder("$parent\\config".replace('/', '\\'), "$parent/system"))
        // Parents that differ, or a missing system path, give an empty string rather than null.
        assertEquals("", getCommonDataFolder("$parent/config", "/elsewhere/system"))
        assertEquals("", getCommonDataFolder("$parent/config", null))
    }

    @Test
    fun `an IDE update moves the channel's plugins path to the new build's folder, a path of the user's own stays`() {
        val appsDir = Files.createTempDirectory("ide-plugins").toFile()
        val previous = fakeIdeItem(appsDir, "241.1")
        val updated = fakeIdeItem(appsDir, "241.2")
        updated.getVmOptionsPath().writeText("-Xmx750m\n-Didea.plugins.path=${previous.getPluginsPath()}\n")
        IntelliJSettings.applyPluginsDirectory(updated, previous, NoPluginsProxy)
        // A plugins path inside the previous build's folder moves to the updated build's folder.
        assertEquals(updated.getPluginsPath().path, IntelliJSettings.getChannelVmOptions(updated).getSystemProperty("idea.plugins.path"))

        updated.getVmOptionsPath().writeText("-Xmx750m\n-Didea.plugins.path=/home/user/plugins\n")
        IntelliJSettings.applyPluginsDirectory(updated, previous, NoPluginsProxy)
        // A plugins path outside the previous build's folder is left as the user set it.
        assertEquals("/home/user/plugins", IntelliJSettings.getChannelVmOptions(updated).getSystemProperty("idea.plugins.path"))
        appsDir.deleteRecursively()
    }
}

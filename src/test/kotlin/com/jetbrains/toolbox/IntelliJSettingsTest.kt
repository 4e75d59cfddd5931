package com.jetbrains.toolbox

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class IntelliJSettingsTest {
    private val previousDefaults = "-Xms128m\n-Xmx750m\n-XX:ReservedCodeCacheSize=512m\n"
    private val nextDefaults = "-Xms256m\n-Xmx1024m\n-XX:ReservedCodeCacheSize=512m\n-XX:+UseG1GC\n"

    @Test
    fun `an upgrade swaps the old defaults for the new ones and keeps the user's heap and paths`() {
        val upgraded = IntelliJSettings.upgradeVmOptions(
            "-Xms128m\n-Xmx2048m\n-XX:ReservedCodeCacheSize=512m\n-Didea.config.path=/d/config\n", previousDefaults, nextDefaults)
        assertEquals(
            listOf("-Xmx2048m", "-XX:ReservedCodeCacheSize=512m", "-Didea.config.path=/d/config", "-Xms256m", "-XX:+UseG1GC"),
            upgraded.lines().filter { it.isNotEmpty() })
    }

    @Test
    fun `an upgrade of an untouched heap takes the new default`() {
        assertEquals("1024m", VmOptionsEditor.fromString(IntelliJSettings.upgradeVmOptions(previousDefaults, previousDefaults, nextDefaults)).xmx)
    }

    @Test
    fun `the data location is the common parent of config and system only when they mirror each other`() {
        val parent = File("/tmp/ide-data").canonicalPath
        assertEquals(parent, getCommonDataFolder("$parent/config", "$parent/system"))
        assertEquals(parent, getCommonDataFolder("$parent\\config".replace('/', '\\'), "$parent/system"))
        assertEquals("", getCommonDataFolder("$parent/config", "/elsewhere/system"))
        assertEquals("", getCommonDataFolder("$parent/config", null))
    }
}

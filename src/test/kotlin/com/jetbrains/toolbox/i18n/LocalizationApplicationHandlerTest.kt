/*
 * Drives LocalizationApplicationHandler against a plugin repository process. The installed fake
 * IDE's platform data is given a German localization plugin URL. The test sets the UI language in
 * settings and runs applyLocalization under a progress. It then checks the IDE's plugins folder,
 * which idea.plugins.path points at, and the plugin file name recorded in the channel settings.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.StartFixture
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.datamodel.LocalizationPluginInfo
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.intellij.IdeSideStandIn
import com.jetbrains.toolbox.intellij.fakeIdeItem
import com.jetbrains.toolbox.noCertificates
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking

/** The localization plugin of an installed IDE, from the plugin repository stand-in serving stubs/servers/ide-data. */
class LocalizationApplicationHandlerTest {
    /**
     * The extra JSON fragment sets tools.localize_tools to true in the fixture's settings.
     */
    private val fixture = StartFixture(""", "tools": {"localize_tools": true}""")
    /**
     * The process starts when the test instance is built, because url is read from its first
     * output line in the constructor; stop closes it before the fixture.
     */
    private val repo = IdeSideStandIn("repo", "--dir", "stubs/servers/ide-data")
    private val handler = LocalizationApplicationHandler(
        fixture.settings, fixture.channelSettings, fixture.localApps, LocalApplicationsHistoryHolderImpl(), ProgressManager(),
        DownloadManagerImpl(fixture.settings, noCertificates, UIGlobalState()), ApplicationPendingActions(ProgressManager()),
    )
    private val plugins = File(fixture.dir, "plugins")

    @AfterTest
    fun stop() {
        repo.close()
        fixture.close()
    }

    private fun installedIde(): LocalFeedItem {
        val ide = fakeIdeItem(File(fixture.dir, "apps"))
        // Only "de" maps to a plugin, so the later FR run finds no plugin for its language.
        val platform = ide.feedItem.intelliJPlatform!!.copy(localizationPlugins = mapOf("de" to LocalizationPluginInfo("${repo.url}/localization-de-1.0.zip")))
        return LocalFeedItem.localApplication(ide.feedItem.copy(intelliJPlatform = platform), ide.installDir, ide.installDir, ide.channel).also {
            // Writing the plugins path into the channel vmoptions makes the installed jar land in
            // plugins, the folder the assertions list.
            IntelliJSettings.editChannelVmOptions(it) { setSystemProperty("idea.plugins.path", plugins.path) }
        }
    }

    private fun localizeIn(item: LocalFeedItem, language: UILanguage) = runBlocking {
        // The handler takes the language from settings, so settings must be updated before
        // applyLocalization runs; use closes the progress once the call returns.
        fixture.settings.settings.update { it.copy(ui = it.ui.copy(language = language)) }
        ProgressManager().createProgress("Localizing").use { handler.applyLocalization(item, it) }
    }

    @Test
    fun `the localization plugin of the chosen language is installed, and removed for a language without one`() = runBlocking {
        val ide = installedIde()
        localizeIn(ide, UILanguage.DE)
        // The zip served as localization-de-1.0.zip ends up as a single file named
        // localization-de.jar, and that name is stored in the channel settings.
        assertEquals(listOf("localization-de.jar"), plugins.list()!!.toList())
        assertEquals("localization-de.jar", fixture.channelSettings.loadChannelSettings(ide)!!.localizationPluginFileName)

        // FR has no entry, so the earlier German jar is deleted and the recorded file name is
        // cleared to null.
        localizeIn(ide, UILanguage.FR)
        assertFalse(File(plugins, "localization-de.jar").exists())
        assertNull(fixture.channelSettings.loadChannelSettings(ide)!!.localizationPluginFileName)
    }
}

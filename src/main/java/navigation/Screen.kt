/*
 * Defines the fixed set of destinations that navigation can show, each carrying its own arguments
 * plus a string id and a title. Each subclass passes allowNavigation to the base:
 * EndUserAgreement, ProposeInstall, ProposeEnterpriseConfig, ModalAction and Onboarding pass
 * false, and all others keep the default true. Settings and AvailableTool also hold Compose
 * MutableState, so their selected tab can change while the same screen instance stays on display.
 * Titles read composition locals for translation, the application model or services, so they can
 * only be read from composable code.
 */
package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion

import compose.components.form.FormFields
import compose.views.settings.SettingsTabs
import compose.views.tools.available.ToolOverviewTabs

/**
 * Defaults to true. Only the five screens built with Screen(false) turn it off.
 */
sealed class Screen(val allowNavigation: Boolean = true) {
    /**
     * Most ids are built from the screen's arguments. For example, InstalledToolSettings with
     * applicationId "A" and channelId "B" yields "A-B", so two instances with equal arguments
     * share an id.
     */
    abstract val id: String

    @get:Composable
    abstract val title: String

    object Main : Screen() {
        override val id: String get() = "Main"

        override val title: String
            @Composable get() = "Main"
    }

    class Settings(
        private val initialSelectedTab: SettingsTabs = SettingsTabs.Settings,
        private val initialHighlightedField: FormFields = FormFields.None,
        val navigateBackOnLogin: Boolean = false,
    ) : Screen() {
        /**
         * The constructor values only seed these states. Later tab or field changes go into the
         * MutableState, while the private constructor properties keep the starting values.
         */
        internal val observableSelectedTab: MutableState<SettingsTabs> = mutableStateOf(initialSelectedTab)
        internal val observableHighlightedField: MutableState<FormFields> = mutableStateOf(initialHighlightedField)

        /**
         * The id is constant, so every Settings instance has the same id whatever its tab,
         * highlighted field or navigateBackOnLogin.
         */
        override val id: String get() = "Toolbox App Settings"

        override val title: String
            @Composable get() = "Toolbox App"
    }

    class TestWhatsNew : Screen() {
        override val id: String get() = "Test whats_new.html"

        override val title: String
            /**
             * The id doubles as the translation key.
             */
            @Composable get() = LocalI18n.current.tr(id)
    }

    class InstalledToolSettings(val idAndChannel: ApplicationIdAndChannel, val installedViaLink: Boolean) : Screen() {
        override val id: String get() = "${idAndChannel.applicationId}-${idAndChannel.channelId}"

        override val title: String
            @Composable get() {
                // collectAsState subscribes to the manager's state, so the title recomposes when
                // the model changes.
                val model = LocalApplicationManager.current.state.collectAsState()
                // installedViaLink chooses which collection is searched: auto for link installs,
                // local otherwise.
                val containingCollection = if (installedViaLink) model.value.auto else model.value.local
                // runCatching turns any exception thrown while resolving the name from the chosen
                // collection and this screen into the fallback text.
                val name = derivedStateOf {
                    // Falls back to the fixed text "Tool Settings" when no entry matches.
                    runCatching(InstalledToolSettingsName(containingCollection, this)).getOrDefault("Tool Settings")
                }
                return name.value
            }
    }

    class AvailableTool(val applicationId: String, private val name: String, private val initialSelectedTab: ToolOverviewTabs = ToolOverviewTabs.Overview) : Screen() {
        /**
         * Seeded from initialSelectedTab, which defaults to the Overview tab.
         */
        internal val observableSelectedTab: MutableState<ToolOverviewTabs> = mutableStateOf(initialSelectedTab)
        /**
         * Both the application id and the name go into the id, so applicationId "X" with name "Y"
         * gives "Available X Y".
         */
        override val id: String get() = "Available $applicationId $name"

        override val title: String
            @Composable get() = name
    }

    class ToolVersions(val applicationId: String, private val name: String) : Screen() {
        override val id: String get() = "Versions of $applicationId $name"

        override val title: String
            /**
             * The name is passed as the appName argument for the {{appName}} placeholder in the
             * translation key.
             */
            @Composable get() = LocalI18n.current.tr("{{appName}} Versions", "appName" to name)
    }

    object ThirdParty : Screen() {
        override val id: String get() = "Third-Party Software List"

        override val title: String
            /**
             * The id is also the translation key here.
             */
            @Composable get() = LocalI18n.current.tr(id)
    }

    object KitchenSink : Screen() {
        override val id: String get() = "Kitchen Sink"

        override val title: String
            /**
             * Unlike ThirdParty, the title is the raw id with no translation.
             */
            @Composable get() = id
    }

    object EndUserAgreement : Screen(false) {
        override val id: String get() = "JetBrains User Agreement"

        override val title: String
            @Composable get() = id
    }

    class LicenseAgreement(val toolAndItem: ToolAndItem) : Screen() {
        /**
         * The full name, version and build make the id differ for each item, while the title stays
         * the same translated text.
         */
        override val id: String get() = "License Agreement for ${toolAndItem.item.presentableFullNameAndVersionAndBuild}"

        override val title: String
            @Composable get() = LocalI18n.current.tr("License Agreement")
    }

    class ProposeInstall(val feedItem: RemoteFeedItem) : Screen(false) {
        override val id: String get() = "Install ${feedItem.presentableFullNameAndVersionAndBuild}"

        override val title: String
            @Composable get() = LocalI18n.current.tr("Install")
    }

    class ProposeEnterpriseConfig(val machineConfig: ToolboxEnterpriseMachineConfigSuggestion) : Screen(false) {
        override val id: String get() = "Accept configuration from ${machineConfig.config.companyName}"

        override val title: String
            @Composable get() = LocalI18n.current.tr("Accept enterprise configuration")
    }

    class WhatsNewInInstalledTool(
        val toolVersion: ApplicationManagerModelRemoteFeedItem,
        val applicationIdAndChannel: ApplicationIdAndChannel,
        val isDetected: Boolean,
        val installedViaLink: Boolean,
    ) : Screen() {
        /**
         * The word "installed" here and "available" in WhatsNewInAvailableTool keep the two
         * screens' ids apart for the same version and build.
         */
        override val id: String get() = "What's New in installed ${toolVersion.nameAndVersion} build ${toolVersion.build}"

        override val title: String
            @Composable get() = LocalI18n.current.tr("What's New in {{appName}}", "appName" to toolVersion.nameAndVersion)
    }

    class WhatsNewInAvailableTool(
        val toolVersion: ApplicationManagerModelRemoteFeedItem,
        val applicationId: String
    ) : Screen() {
        override val id: String get() = "What's New in available ${toolVersion.nameAndVersion} build ${toolVersion.build}"

        override val title: String
            @Composable get() = LocalI18n.current.tr("What's New in {{appName}}", "appName" to toolVersion.nameAndVersion)
    }

    class WhatsNewInApp(val updateInfo: UpdateInfo) : Screen() {
        override val id: String get() = "What's New in ${updateInfo.nameAndVersion}"

        override val title: String
            @Composable get() = LocalI18n.current.tr("What's New in {{appName}}", "appName" to updateInfo.nameAndVersion)
    }

    class WhatsNewInCurrentApp(val currentFeedItem: RemoteFeedItem) : Screen() {
        /**
         * Computed once at construction and shared by the id and the title.
         */
        private val nameAndVersion = "${currentFeedItem.name} ${currentFeedItem.version}"

        override val id: String get() = "What's New in $nameAndVersion"

        override val title: String
            @Composable get() = LocalI18n.current.tr("What's New in {{appName}}", "appName" to nameAndVersion)
    }

    class LeftoverIDEDirectories : Screen() {
        override val id: String get() = "Leftover Directories"

        override val title: String
            @Composable get() = LocalI18n.current.tr(id)
    }

    class ServiceOverview(val serviceId: String) : Screen() {
        override val id: String get() = serviceId

        override val title: String
            /**
             * Falls back to the raw serviceId when the service, its info, the info's value or the
             * name is null.
             */
            @Composable get() = LocalServiceManager.current.getService(id)?.info?.value?.name ?: id
    }

    class ModalAction(val message: String) : Screen(false) {
        /**
         * The message is used as the id, and the title is always empty.
         */
        override val id: String get() = message

        override val title: String
            @Composable get() = ""
    }

    object Onboarding : Screen(false) {
        override val id: String get() = "onboarding"

        override val title: String
            @Composable get() = "Onboarding"

    }
}

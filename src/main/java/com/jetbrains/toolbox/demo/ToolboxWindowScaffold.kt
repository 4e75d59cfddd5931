/*
 * Renders the Toolbox window body by placing the navigator's current screen inside a Material
 * Scaffold and choosing a view from that screen's type, with a blocking overlay composed after the
 * scaffold. ToolboxWindowScaffoldContent builds a ToolboxWindowScaffold from its four arguments
 * and calls it at once. The invoke operator collects the current screen, keeps saved UI state per
 * screen id, and reads the model and update State values during composition, so changes to them
 * recompose the chosen view. Screens that name a tool or service look it up first and render
 * nothing when no match exists.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.UpdateInfo
import compose.views.EndUserAgreement
import compose.views.KitchenSink
import compose.views.LeftoverIDEDirectories
import compose.views.LicenseAgreement
import compose.views.Main
import compose.views.ModalAction
import compose.views.Onboarding
import compose.views.ProposeEnterpriseConfig
import compose.views.ProposeInstall
import compose.views.ServiceOverview
import compose.views.WhatsNewInCurrentApp
import compose.views.WhatsNewInLatestApp
import compose.views.settings.Settings
import compose.views.settings.TestWhatsNew
import compose.views.tools.available.Overview
import compose.views.tools.available.WhatsNew
import compose.views.tools.installed.OtherVersions
import compose.views.tools.installed.Settings
import compose.views.tools.installed.WhatsNew
import jewel.BlockingOverlay
import navigation.Screen
import views.ThirdParty

/**
 * Builds a new scaffold object on each composition and calls its invoke operator right away, so
 * the object carries nothing between compositions beyond these four arguments.
 */
@Composable
internal fun ToolboxWindowScaffoldContent(
    scaffoldState: ScaffoldState,
    toolbox: ToolboxUi,
    stateDelegate: State<ModelJson>,
    updatesDelegate: State<UpdateInfo>,
) = ToolboxWindowScaffold(scaffoldState, toolbox, stateDelegate, updatesDelegate)()

/**
 * Holds the arguments as fields so invoke can reach them without threading them through every
 * branch.
 */
private class ToolboxWindowScaffold(
    private val scaffoldState: ScaffoldState,
    private val toolbox: ToolboxUi,
    private val stateDelegate: State<ModelJson>,
    private val updatesDelegate: State<UpdateInfo>,
) {
    @Composable
    operator fun invoke() {
        // Created outside the Scaffold content so one holder outlives screen switches and keeps
        // the saved state of screens that are no longer shown.
        val stateHolder = rememberSaveableStateHolder()

        Scaffold(
            scaffoldState = scaffoldState,
            snackbarHost = ComposableSingletonsToolboxUi.snackbarHost
        ) {
            // Subscribes to the navigator's current screen, so navigating forward or back
            // recomposes this block with the new screen.
            val current = toolbox.navigator.current.collectAsState()
            // Keep the saved UI state of each screen separately, keyed by the screen id
            stateHolder.SaveableStateProvider(current.value.id) {
                when (val currentScreen = current.value) {
                    is Screen.Main -> Main(stateDelegate.value, updatesDelegate.value)
                    is Screen.Settings -> Settings(
                        updatesDelegate.value,
                        currentScreen.observableSelectedTab,
                        currentScreen.observableHighlightedField,
                        currentScreen.navigateBackOnLogin
                    )

                    is Screen.TestWhatsNew -> TestWhatsNew()

                    is Screen.ThirdParty -> ThirdParty()

                    is Screen.InstalledToolSettings -> {
                        // A tool installed through a link is searched in the auto collection, any
                        // other tool in the local collection.
                        val containingCollection = if (currentScreen.installedViaLink) {
                            stateDelegate.value.auto
                        } else {
                            stateDelegate.value.local
                        }
                        // A match needs both the application type and the channel id; when nothing
                        // matches, let is skipped and the screen stays empty.
                        containingCollection.firstOrNull {
                            it.feedItem.applicationType == currentScreen.idAndChannel.applicationId
                                    && it.channelId == currentScreen.idAndChannel.channelId
                        }?.let { tool ->
                            Settings(tool = tool)
                        }
                    }

                    is Screen.AvailableTool -> {
                        // Available tools are matched by application type alone in the remote
                        // collection, and the first match wins.
                        stateDelegate.value.remote.firstOrNull {
                            it.feedItem.applicationType == currentScreen.applicationId
                        }?.let {
                            Overview(tool = it, selectedTab = currentScreen.observableSelectedTab)
                        }
                    }

                    is Screen.ToolVersions -> {
                        // Uses the same remote lookup as the available-tool screen, so an unknown
                        // application id shows an empty screen here too.
                        stateDelegate.value.remote.firstOrNull {
                            it.feedItem.applicationType == currentScreen.applicationId
                        }?.let {
                            OtherVersions(tool = it)
                        }
                    }

                    is Screen.EndUserAgreement -> EndUserAgreement()
                    is Screen.KitchenSink -> KitchenSink()
                    is Screen.ServiceOverview -> {
                        // Services come from the composition-local service manager; only the id is
                        // passed on, and the lookup decides whether anything is shown.
                        val serviceManager = LocalServiceManager.current
                        serviceManager.services.find {
                            it.id == currentScreen.serviceId
                        }?.let {
                            ServiceOverview(it.id)
                        }
                    }

                    is Screen.WhatsNewInInstalledTool -> {
                        // Order sets precedence: a detected tool is searched in manual even when
                        // installedViaLink is also true, e.g. isDetected=true and
                        // installedViaLink=true selects manual.
                        val containingCollection = when {
                            currentScreen.isDetected -> {
                                stateDelegate.value.manual
                            }

                            currentScreen.installedViaLink -> {
                                stateDelegate.value.auto
                            }

                            else -> {
                                stateDelegate.value.local
                            }
                        }
                        // The found tool is not passed to WhatsNew; the lookup only decides
                        // whether the view is rendered.
                        containingCollection.firstOrNull {
                            it.feedItem.applicationType == currentScreen.applicationIdAndChannel.applicationId
                                    && it.channelId == currentScreen.applicationIdAndChannel.channelId
                        }?.let {
                            WhatsNew(
                                currentScreen.toolVersion,
                                currentScreen.applicationIdAndChannel,
                                currentScreen.isDetected,
                                currentScreen.installedViaLink
                            )
                        }
                    }

                    is Screen.WhatsNewInAvailableTool -> {
                        // With no what's-new text for this version, the navigator goes back during
                        // composition instead of showing an empty page.
                        if (currentScreen.toolVersion.whatsNew == null) {
                            toolbox.navigator.back()
                        } else {
                            WhatsNew(
                                toolVersion = currentScreen.toolVersion,
                                applicationId = currentScreen.applicationId
                            )
                        }
                    }

                    is Screen.WhatsNewInApp -> {
                        // The same back-navigation rule applies when the update info has no
                        // what's-new text.
                        if (currentScreen.updateInfo.whats_new == null) {
                            toolbox.navigator.back()
                        } else {
                            WhatsNewInLatestApp()
                        }
                    }

                    is Screen.WhatsNewInCurrentApp -> {
                        // Copying the value into a local val lets the null check smart-cast it, so
                        // the else branch passes a non-null value.
                        val whatsNew = currentScreen.currentFeedItem.whatsNew
                        if (whatsNew == null) {
                            toolbox.navigator.back()
                        } else {
                            WhatsNewInCurrentApp(whatsNew)
                        }
                    }

                    is Screen.LeftoverIDEDirectories -> LeftoverIDEDirectories()
                    is Screen.LicenseAgreement -> LicenseAgreement(currentScreen.toolAndItem)
                    is Screen.ProposeInstall -> ProposeInstall(currentScreen.feedItem)
                    is Screen.ProposeEnterpriseConfig -> ProposeEnterpriseConfig(currentScreen.machineConfig)
                    is Screen.ModalAction -> ModalAction(currentScreen.message)
                    is Screen.Onboarding -> Onboarding()

                    else -> {}
                }
            }
        }
        // Composed after the Scaffold in the same parent, so it is drawn on top of whichever
        // screen is shown.
        BlockingOverlay()
    }
}

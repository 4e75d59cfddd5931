/*
 * Puts the Toolbox window and the managers held by ToolboxUi into the composition as
 * CompositionLocals, then draws the window's scaffold inside that scope. The constructor receives
 * the window, the ToolboxUi, the scaffold state and two State holders, and invoke uses them on
 * every composition. Because invoke is a composable operator, callers compose an instance by
 * calling it like a function. Composables below it read each manager through its Local key instead
 * of taking it as a parameter.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalMinimumTouchTargetEnforcement
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.i18n.i18nState
import jewel.LocalBlockingOverlayState
import navigation.LocalNavigator

/**
 * The Toolbox window's content: its scaffold, with the window and managers as CompositionLocals.
 */
class ToolboxWindowLocalsProvider(
    private val composeApplicationWindow: ToolboxUi.ComposeApplicationWindow,
    private val toolboxUi: ToolboxUi,
    private val scaffoldState: ScaffoldState,
    private val stateDelegate: State<ModelJson>,
    private val updatesDelegate: State<UpdateInfo>,
) {

    /**
     * i18nState is collected with collectAsState, so each new value it emits recomposes this
     * function and supplies the new value to LocalI18n for the content below.
     * LocalMinimumTouchTargetEnforcement set to false stops Material from enlarging small
     * clickable elements to the minimum touch size. That local is marked ExperimentalMaterialApi,
     * which is why the OptIn is needed.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    operator fun invoke() {
        // Provide the managers via CompositionLocal.
        CompositionLocalProvider(
            LocalApplicationWindow provides composeApplicationWindow,
            LocalBlockingOverlayState provides toolboxUi.blockingOverlayState,
            LocalNavigator provides toolboxUi.navigator,
            LocalApplicationManager provides toolboxUi.applicationManager,
            LocalProjectManager provides toolboxUi.projectManager,
            LocalAccountManager provides toolboxUi.accountManager,
            LocalOsIntegration provides toolboxUi.osIntegrationManager,
            LocalSettingsManager provides toolboxUi.settingsManager,
            LocalStorageManager provides toolboxUi.storageManager,
            LocalUpdateManager provides toolboxUi.updateManager,
            LocalDiskUsage provides toolboxUi.diskUsage,
            LocalFeedjetManager provides toolboxUi.feedjetManager,
            LocalThemeManager provides toolboxUi.themeManager,
            LocalI18n provides i18nState.collectAsState().value,
            LocalSnackbarManager provides toolboxUi.snackbarManager,
            LocalExternalResourceLoader provides toolboxUi.resourceLoader,
            LocalStatisticsManager provides toolboxUi.statisticsManager,
            LocalEnterpriseConfigManager provides toolboxUi.enterpriseConfigManager,
            LocalEnterpriseInvitationManager provides toolboxUi.enterpriseInvitationManager,
            LocalMinimumTouchTargetEnforcement provides false,
            LocalServiceManager provides toolboxUi.serviceManager,
            LocalEndUserAgreementManager provides toolboxUi.endUserAgreementManager,
            LocalOnboardingManager provides toolboxUi.onboardingManager,
            LocalOsShellScriptsManager provides toolboxUi.osShellScriptsManager,
        ) {
            // This call must stay inside the provider's lambda, because only code composed there
            // sees the values provided above. The two State holders are passed as objects and are
            // not read here.
            ToolboxWindowScaffoldContent(scaffoldState, toolboxUi, stateDelegate, updatesDelegate)
        }
    }
}

/*
 * Builds the Settings screen from managers read through composition locals, with their flows
 * collected as state so the cards follow account, enterprise and settings changes live. The caller
 * owns selectedTab and highlightedField: tab switches write back into selectedTab, and the
 * highlighted field is wrapped in a HighlightedFormField provided to all content. Section
 * expansion is local saveable state, seeded once from the highlighted field and then toggled by
 * the section headers. Each toggle, tab switch and third-party link logs a statistics event.
 */
package compose.views.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import components.layout.View
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import compose.components.LinkButton
import compose.components.TabSwitch
import compose.components.layout.DefaultCardContentPadding
import compose.components.TabSwitchItemTitleImpl
import compose.components.form.FormFields
import compose.components.form.HighlightedFormField
import compose.components.form.LocalHighlightedFormField
import compose.views.settings.components.AccountCard
import compose.views.settings.components.AppCard
import compose.views.settings.components.AppearanceBehaviorSection
import compose.views.settings.components.EnterpriseAccountCard
import compose.views.settings.components.EnterpriseCompanyCard
import compose.views.settings.components.InternalSection
import compose.views.settings.components.ProxySection
import compose.views.settings.components.ToolsSection
import navigation.LocalNavigator
import jewel.unit
import navigation.Screen

/**
 * The app's Settings screen: the Settings tab holds the account cards and the sections, the About tab
 * the app card. The field in [highlightedField] is scrolled to and highlighted once; the Tools or
 * Proxy section holding it starts expanded.
 */
@Composable
fun Settings(
    updates: UpdateInfo,
    selectedTab: MutableState<SettingsTabs>,
    highlightedField: MutableState<FormFields>,
    navigateBackOnLogin: Boolean,
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val accountManager = LocalAccountManager.current
    val enterpriseConfig by LocalEnterpriseConfigManager.current.solidConfig.collectAsState()
    val enterpriseAccount by accountManager.enterprise.activeAccount.collectAsState()
    val jbaAccount by accountManager.jba.activeAccount.collectAsState()
    val settings by LocalSettingsManager.current.settings.collectAsState()

    // Opened from a login prompt: once an account is logged in, go back to where the user came from.
    if (navigateBackOnLogin) {
        // remember with no key captures the login state of the first composition only. When the
        // screen opens logged out, wasLoggedIn is false, and jbaAccount turning non-null runs
        // back(). When it opens logged in, back() never runs from here.
        val wasLoggedIn = remember { jbaAccount != null }
        // The effect restarts each time jbaAccount changes, so a logout followed by a new login
        // also ends up checked.
        LaunchedEffect(jbaAccount) {
            if (!wasLoggedIn && jbaAccount != null) navigator.back()
        }
    }

    // Only one of the Tools and Proxy sections is expanded at a time.
    var expandedSection by rememberSaveable {
        // The initial value is read only when nothing is saved, so a later change of
        // highlightedField does not re-expand a section. Account and None leave both sections
        // collapsed.
        mutableStateOf(
            when (highlightedField.value) {
                FormFields.Proxy -> FusEnums.SelfSettingsSection.PROXY
                FormFields.ShellScripts -> FusEnums.SelfSettingsSection.TOOLS
                else -> null
            }
        )
    }
    // Collapses the section if it is the open one and otherwise opens it. The log reads
    // expandedSection after the assignment, so OPEN means the section ended up expanded and CLOSE
    // that it ended up collapsed.
    val toggleSection = { section: FusEnums.SelfSettingsSection ->
        expandedSection = if (expandedSection == section) null else section
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = if (expandedSection == section) FusEnums.UIAction.OPEN else FusEnums.UIAction.CLOSE
            generator = FusEnums.UIGenerator.MOUSE
            this.section = section
        }
    }

    // Keyed on the field value: recompositions with the same value keep this instance, so once its
    // enabled flag is cleared it stays cleared until a different field arrives.
    val highlight = remember(highlightedField.value) { HighlightedFormField(highlightedField.value, true) }
    CompositionLocalProvider(LocalHighlightedFormField provides highlight) {
        View(contentPaddings = PaddingValues(), contentScrollable = false) {
            TabSwitch(
                listOf(
                    TabSwitchItemTitleImpl(title = i18n.tr("Settings")) {
                        Column {
                            // The enterprise cards show only while an enterprise config exists:
                            // the account card if an enterprise account is active, the company
                            // card otherwise, followed by a 16 dp gap.
                            enterpriseConfig?.let {
                                enterpriseAccount?.let { account -> EnterpriseAccountCard(account) } ?: EnterpriseCompanyCard()
                                Spacer(Modifier.height(2.unit))
                            }
                            AccountCard(Modifier.padding(bottom = 2.unit))
                            AppearanceBehaviorSection(updates)
                            ToolsSection(
                                onClick = { toggleSection(FusEnums.SelfSettingsSection.TOOLS) },
                                expanded = expandedSection == FusEnums.SelfSettingsSection.TOOLS,
                            )
                            ProxySection(
                                onClick = { toggleSection(FusEnums.SelfSettingsSection.PROXY) },
                                expanded = expandedSection == FusEnums.SelfSettingsSection.PROXY,
                            )
                            // The internal section is shown in internal mode only.
                            if (settings.internal.enabled) InternalSection()
                        }
                    },
                    TabSwitchItemTitleImpl(title = i18n.tr("About")) {
                        AppCard(updates)
                        // The list of third-party software opens from the About tab.
                        LinkButton(i18n.tr("Third-party software"), {
                            // Logs the open first, then pushes the third-party screen on top of
                            // Settings (replace stays false), so going back returns here.
                            statisticsManager.logger.log(Fus.Counters.UI.thirdPartySoftware, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE)
                            navigator.navigate(Screen.ThirdParty)
                        }, Modifier.padding(DefaultCardContentPadding))
                    },
                ),
                selectedTab.value.ordinal,
                { tabIndex, generator ->
                    selectedTab.value = SettingsTabs.entries[tabIndex]
                    // The tab index maps straight to SettingsTabs.entries because the list above
                    // follows the enum order (Settings 0, About 1). The logged tab is read from
                    // selectedTab after it is updated.
                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                        action = FusEnums.UIAction.OPEN
                        this.generator = generator
                        tab = if (selectedTab.value == SettingsTabs.Settings) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT
                    }
                }
            )
        }
    }
}

/*
 * Composes the right-hand items of the top app bar in a fixed order: update-check status, an
 * expired-account warning, a what's-new gift button and the main menu. Account and storage values
 * are read through collectAsState, so changes to them recompose the bar. Those changes can show or
 * hide the warning and the gift icon.
 */
package compose.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.CheckingForUpdatesStatus
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.jewel.TooltipArea
import compose.navigation.Navigator
import jewel.IconButton
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Gift
import name.kropp.kotlinx.gettext.I18n
import unnamed.WARNING_TEXT_COLOR

class MainTopAppBar(
    private val accountManager: AccountManager,
    private val selfUpdates: UpdateInfo,
    private val i18n: I18n,
    private val topAppBarTextStyle: TextStyle,
    private val checkForUpdatesState: State<CheckingForUpdatesStatus>,
    private val updateManager: UpdateManager,
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator,
) {
    /**
     * As an invoke operator, an instance is called like a composable function, for example
     * `mainTopAppBar()`.
     */
    @Composable
    operator fun invoke() {
        Box(contentAlignment = Alignment.CenterEnd) {
            // Only the update-check content sees topAppBarTextStyle through LocalTextStyle; the
            // items after this Box do not get it from here.
            CompositionLocalProvider(LocalTextStyle provides topAppBarTextStyle) {
                // The content object is built and called straight away, so it is created anew on
                // each recomposition.
                CheckingForUpdatesContent(
                    checkForUpdatesState,
                    selfUpdates,
                    i18n,
                    updateManager,
                    topAppBarTextStyle
                )()
            }
        }

        // A null account counts as not expired, because `expired == true` is false for null.
        val activeAccount =
            accountManager.jba.activeAccount.collectAsState()
                .value
        if (activeAccount?.expired == true) {
            Spacer(Modifier.width(1.unit))
            JbaAuthenticationWarning(WARNING_TEXT_COLOR.dark)
        }

        val storageManager = LocalStorageManager.current
        val storage = storageManager.storage.collectAsState().value
        val lastShownWhatsNewVersion = storage.lastShownWhatsNewVersion
        val currentFeedItem = selfUpdates.currentFeedItem

        // The null check comes after the helper call but still smart-casts the local
        // currentFeedItem, so `.version` below needs no `!!`.
        if (shouldShowWhatsNewIcon(
                selfUpdates,
                currentFeedItem,
                lastShownWhatsNewVersion
            ) && currentFeedItem != null
        ) {
            Spacer(Modifier.width(1.unit))
            val version = currentFeedItem.version
            // The same translated text serves as both the tooltip and the button's content
            // description.
            val tooltip = i18n.tr("What's new in version {{version}}", "version" to version)

            TooltipArea(tooltipText = tooltip) {
                IconButton(
                    Icon.Gift,
                    imageSize = 2.25.unit,
                    size = 3.unit,
                    contentDescription = tooltip,
                    onClick = WhatsNewAction(
                        statisticsManager,
                        navigator,
                        currentFeedItem,
                        storageManager,
                        selfUpdates
                    )
                )
            }
        }

        Spacer(Modifier.width(1.unit))

        // The menu is shown on every composition, whatever the earlier conditions were.
        MainMenu()
    }
}

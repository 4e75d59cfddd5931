package compose.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.accounts.getJba
import com.jetbrains.toolbox.demo.localAccountManager
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localApplicationWindow
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localOsIntegration
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import compose.components.form.FormFields
import compose.jewel.TooltipArea
import compose.navigation.checkForUpdates
import compose.navigation.navigateToSettings
import compose.navigation.quitApp
import jewel.DropdownItem
import jewel.Dropdown
import jewel.getUnit
import jewel.icons.Icon
import jewel.icons.icon.getExternalLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.localNavigator
import navigation.Screen

@Composable
fun MainMenu() {

  val jba = localAccountManager.current.getJba()
  val nav = localNavigator.current
  val applicationManager = localApplicationManager.current
  val statisticsManager = localStatisticsManager.current
  val osIntegration = localOsIntegration.current
  val applicationWindow = localApplicationWindow.current
  val i18n = localI18n.current
  // Jobs launched in this scope are cancelled when MainMenu leaves composition.
  val coroScope = rememberCoroutineScope()

  // Reading the state here recomposes the menu when the active account changes, swapping the login
  // and account entries.
  val account = jba.activeAccount.collectAsState().value
  Dropdown(
    listOf(
      // logged out users get a login entry, logged in users their account
      if (account == null)
        DropdownItem("login") {
          Text(i18n.tr("Log in"))
          Spacer(Modifier.width(getUnit(0.25)))
          Icon(
            Icon.getExternalLink(),
            contentDescription = "Opens in browser",
            modifier = Modifier.size(getUnit(2))
          )
        }
      else
        DropdownItem("account") {
          AccountDropdownItem(account)
        },

      // divider
      DropdownItem.Delimiter,


      DropdownItem("updates") {
        MenuItemWithHotkey(
          i18n.tr("Check for updates"),
          checkForUpdates
        )
      },

      DropdownItem("settings") {
        MenuItemWithHotkey(
          i18n.tr("Settings"),
          navigateToSettings
        )
      },
      DropdownItem(
        i18n.tr("About"),
        "about"
      ),
      DropdownItem("faq") {
        Text(i18n.tr("FAQ"))
        Spacer(Modifier.width(getUnit(0.25)))
        Icon(
          Icon.getExternalLink(),
          contentDescription = "Opens in browser",
          modifier = Modifier.size(getUnit(2))
        )
      },

      // divider
      DropdownItem.Delimiter,

      DropdownItem("quit") {
        MenuItemWithHotkey(
          i18n.tr("Quit"),
          quitApp
        )
      }
    ),
    {
      // Each key matches an id given to a DropdownItem above; a selection with no branch here does
      // nothing.
      when (it) {
        "account" -> coroScope.launch(Dispatchers.IO) {
          accountSelected(statisticsManager, nav)
        }

        "updates" -> applicationManager.launch {
          updatesSelected(applicationManager)
        }

        "faq" -> {
          // The counter is logged synchronously, before the browser is opened on the IO
          // dispatcher.
          statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) { }
          coroScope.launch(Dispatchers.IO) {
            faqSelected(osIntegration)
          }
        }

        "quit" -> {
          // The window is hidden synchronously on selection, before quitSelected starts in the
          // coroutine below.
          applicationWindow.window?.isVisible = false
          // No dispatcher is given, so this runs on the composition's dispatcher, unlike the IO
          // launches.
          coroScope.launch {
            quitSelected(statisticsManager)
          }
        }

        "about" -> coroScope.launch(Dispatchers.IO) {
          aboutSelected(statisticsManager, nav)
        }

        "login" -> {
          jba.launch {
            loginSelected(statisticsManager, jba)
          }
          // Navigation does not wait for loginSelected; Settings opens with the Account field
          // focused while login runs in jba's scope.
          nav.navigate(Screen.Settings(toFormField = FormFields.Account, focus = true))
        }

        "settings" -> coroScope.launch(Dispatchers.IO) {
          settingsSelected(statisticsManager, nav)
        }
      }
    },
    indication = rememberRipple(false, getUnit(1.5)),
    menuButton = {
      TooltipArea(
        tooltipText = i18n.tr("{{appName}} menu", "appName" to "Toolbox App")
      ) {
        appMenuTooltip(i18n)
      }
    }
  )
}

/*
 * Builds the appearance and behavior settings form as a Compose UI. Each control reads the current
 * settings snapshot and writes changes back through settingsManager.settings.update, creating a
 * new nested copy for each edit. The language block and the update-quality radio group come from
 * external data: UILanguage values and the levels in the UpdateInfo argument. Some controls appear
 * only in certain cases: an internal flag, system theme support, more than one update level, and
 * not running on Linux Wayland.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalThemeManager
import compose.components.form.BooleanPreference
import compose.components.form.Field
import compose.components.form.HotkeyInput
import compose.components.form.DefaultFieldPaddings
import compose.components.layout.VerticalZebra
import compose.jewel.ToggleButtonGroup
import compose.jewel.ToggleButtonItem
import jewel.DropdownItem
import jewel.DropdownMenu
import jewel.Label
import jewel.RadioButtonGroup
import jewel.RadioItem
import jewel.unit
import kotlinx.coroutines.flow.update
import unnamed.WARNING_TEXT_COLOR

@Composable
fun AppearanceBehaviorSection(updates: UpdateInfo) {
  val settingsManager = LocalSettingsManager.current
  val statisticsManager = LocalStatisticsManager.current
  val direction = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  val themeManager = LocalThemeManager.current
  // The State object and the delegated value are both kept: settingsState goes to
  // AppearanceZebraContent as a live state, and settings triggers recomposition here whenever the
  // flow emits.
  val settingsState = settingsManager.settings.collectAsState()
  val settings by settingsState

  // The language field aligns its control to the top and sets top padding to zero. Its end padding
  // reuses the start padding from DefaultFieldPaddings, so both sides match.
  Field(label = {
    Label(text = i18n.tr("Language:"))
  }, input = {
    val items = UILanguage.values().filter { settings.internal.enabled || it != UILanguage.ABRACADABRA }.map {
      DropdownItem(it.title, it)
    }
    VerticalZebra(1.5.unit, content = { AppearanceZebraContent(items, settingsState, i18n, statisticsManager, settingsManager)(this) })
  }, controlVerticalAlignment = Alignment.Top, paddings = PaddingValues(
    start = DefaultFieldPaddings.calculateStartPadding(direction),
    top = 0.unit,
    end = DefaultFieldPaddings.calculateStartPadding(direction),
    bottom = DefaultFieldPaddings.calculateBottomPadding()
  ))

  Field(input = {
    ToggleButtonGroup(selected = settings.ui.theme, values = buildList {
      add(ToggleButtonItem(Theme.Light, i18n.tr("Light")))

      // The buttons are ordered Light, then System, then Dark. The System button is omitted
      // entirely when the theme manager reports no support, leaving only two choices.
      if (themeManager.isSystemThemeSupported()) {
        add(ToggleButtonItem(Theme.System, i18n.tr("System")))
      }

      add(ToggleButtonItem(Theme.Dark, i18n.tr("Dark")))
    }, onChange = { theme ->
      settingsManager.settings.update {
        it.copy(ui = it.ui.copy(theme = theme))
      }
    })
  }, label = {
    Label(text = i18n.tr("Theme:"))
  })

  BooleanPreference(
    value = settings.autostart,
    onChange = { autostart ->
      settingsManager.settings.update { it.copy(autostart = autostart) }
    },
    text = i18n.tr("Launch {{appName}} at system startup", "appName" to "Toolbox App"),
  )

  BooleanPreference(
    value = settings.update.installAutomatically,
    onChange = { installAutomatically ->
      settingsManager.settings.update {
        it.copy(update = it.update.copy(installAutomatically = installAutomatically))
      }
    },
    text = i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App"),
  )


  // A single update level would offer no choice, so the radio group is shown only for two or more
  // levels.
  if (updates.filter.levels.size > 1) {
    // The stored quality is matched to a level by order, not by object equality. For levels with
    // orders 0, 1, 2 and a stored order of 1, the second level is selected and the last one gets
    // the warning color. If no order matches, selectedOption is null and no radio button is
    // selected.
    val selectedQuality = settings.update.filter.quality
    Field(
      label = {
        Label(text = i18n.tr("Update to"))
      },
      input = {
        // the last level is highlighted as a warning
        val warnQuality = updates.filter.levels.last()
        val options = updates.filter.levels.map { option ->
          RadioItem(
            i18n.tr(option.name),
            option,
            i18n.tr(option.description),
            if (option.order != warnQuality.order) null else WARNING_TEXT_COLOR.current,
          )
        }
        val selectedOption = updates.filter.levels.firstOrNull { it.order == selectedQuality.order }
        RadioButtonGroup(options, selectedOption, Modifier.padding(start = 20.dp), QualitySelected(settingsManager))
      }
    )
  }

  // The help popup text wraps its content in a MaterialTheme whose body1 style is replaced by
  // body2. This makes the plain Text calls below render at the smaller size.
  BooleanPreference(
    value = settings.statistics.enabled,
    onChange = { enabled ->
      settingsManager.settings.update {
        it.copy(statistics = it.statistics.copy(enabled = enabled))
      }
    },
    text = i18n.tr("Send anonymous usage statistics to JetBrains"),
    helpDescription = i18n.tr("More on sending of anonymous usage statistics to JetBrains"),
    helpContent = {
      MaterialTheme(typography = MaterialTheme.typography.copy(body1 = MaterialTheme.typography.body2)) {
        // Both messages are passed through i18n.tr as whole strings, joined at compile time, so
        // each is looked up as one translation key.
        val introMessage = i18n.tr(
          "Information about features and services usage is sent to JetBrains.\nThis data is for statistics purposes only and " + "we keep it confidential in compliance with JetBrains privacy policy."
        )
        val dataMessage = i18n.tr(
          "This includes:\n" + "• Installation ID\n" + "• Machine ID\n" + "• Stats on the use of Toolbox Features\n" + "• Details about Launched IDEs\n" + "• Success or Error status of the above mentioned use"
        )
        Text(introMessage)
        Text(dataMessage)
      }
    }
  )

  // The global shortcut input is not shown on Linux Wayland. On other systems it edits ui.hotkey
  // through the same copy-on-update pattern.
  if (!OS.isLinuxWayland) {
    val hotkey = settings.ui.hotkey
    HotkeyInput(
      value = hotkey,
      onValueChange = { v ->
        settingsManager.settings.update {
          it.copy(ui = it.ui.copy(hotkey = v))
        }
      },
      label = i18n.tr("Global shortcut to open {{appName}}", "appName" to "Toolbox App"),
    )
  }
}

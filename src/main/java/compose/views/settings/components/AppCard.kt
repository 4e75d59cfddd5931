/*
 * Renders the settings card for the Toolbox App. The card shows the app icon, the build version
 * with a copy button, a log-files button and, when it applies, a what's-new link. AppCard reads
 * the OS integration, statistics and translation objects from composition locals. When the button
 * is clicked, it passes the first two, together with a remembered coroutine scope, to
 * showLogFiles. Pointer enter and exit events anywhere on the card set a hover flag, and that flag
 * drives the fade of the copy button.
 */
package compose.views.settings.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.res.painterResource

import androidx.compose.ui.ExperimentalComposeUiApi
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager

import components.COPY_BUTTON_SIZE
import components.CopyToClipboardButton

import compose.components.WhatsNewInAppLink
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.SecondaryText
import compose.components.layout.Card
import compose.components.layout.DefaultCardContentPadding

import jewel.Button
import jewel.unit

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AppCard(updates: UpdateInfo, contentPadding: PaddingValues? = DefaultCardContentPadding) {
  val osIntegration = LocalOsIntegration.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  // The scope is bound to this composable's place in the composition, so a launch still pending
  // when the card leaves the screen is cancelled.
  val scope = rememberCoroutineScope()

  // Remembered so the flag survives recomposition; it starts false, so the copy button stays
  // hidden until the first enter event.
  var hoverState by remember { mutableStateOf(false) }

  // Both pointer callbacks return false so the move events are not consumed and still reach
  // children such as the buttons.
  Card(
    name = {
      Text("Toolbox App")
    },
    icon = {
      Image(
        painter = painterResource("toolbox.svg"),
        contentDescription = i18n.tr("{{appName}} icon", "appName" to "Toolbox App")
      )
    },
    description = {
      Row(
        modifier = Modifier.heightIn(COPY_BUTTON_SIZE),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        SecondaryText(
          text = Build.version
        )
        // Keeps a half-unit gap between the version text and the copy button, whether or not the
        // button is visible.
        Spacer(Modifier.width(0.5.unit))
        // The copy button only shows while the pointer is over the card
        FastFadeInOut(
          hoverState,
          content = {
            CopyToClipboardButton(Build.version, i18n.tr("Copy version to clipboard"))
          }
        )
      }
    },
    action = {
      Button(
        i18n.tr("Show log files"),
        onClick = { showLogFiles(statisticsManager, scope, osIntegration) }
      )
    },
    modifier = Modifier.pointerMoveFilter(
      onExit = {
        hoverState = false
        false
      },
      onEnter = {
        hoverState = true
        false
      }
    ),
    links = if (updates.updateAvailable && updates.whats_new != null) ({
      // Supplied only when both conditions hold; for example, an available update with a null
      // whats_new gives a null links slot.
      WhatsNewInAppLink(updates)
    }) else null,
    contentPadding = contentPadding ?: PaddingValues(),
  )
}

/**
 * Logs the click and opens the log folder in the file manager, off the UI thread.
 */
private fun showLogFiles(statisticsManager: StatisticsManager, scope: CoroutineScope, osIntegration: OSIntegrationManager) {
  // The usage event is logged synchronously on the calling thread, before the coroutine is
  // launched.
  statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
    action = FusEnums.UIAction.LOG
    generator = FusEnums.UIGenerator.MOUSE
    tab = FusEnums.UITab.ABOUT
  }
  // Running on the IO dispatcher keeps the click handler from blocking the UI on the OS call.
  scope.launch(Dispatchers.IO) { osIntegration.openLogFile() }
}

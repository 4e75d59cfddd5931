/*
 * Handles each navigation event in two independent steps that run on every call, in this order.
 * First, if the main page tab is Projects and the target is the main screen, it launches a
 * coroutine on the ui that reopens the main page tabs. Then it logs a usage-statistics counter for
 * the screen being left. Most screens take a ready-made log block from the context, but the two
 * what's-new screens build theirs inline with a CLOSE action.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.launch
import navigation.NavigationContext
import navigation.Screen

internal class ToolboxWindowNavigationHandler(private val ui: ToolboxUi) : (NavigationContext) -> Unit {
  override fun invoke(context: NavigationContext) {
    when (ui.navigator.mainPageTab) {
      Tab.Projects -> {
        if (context.to == Screen.Main) {
          // Launch returns at once, so the logging below runs without waiting for openMainPageTabs
          // to finish.
          ui.launch {
            ui.openMainPageTabs()
          }
        }
      }

      else -> Unit
    }

    // Matches the screen being left, not the target; screens not listed here log nothing.
    when (context.from) {
      is Screen.Settings -> {
        ui.statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings, context.settingsLogBlock)
      }

      is Screen.InstalledToolSettings -> {
        ui.statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings, context.toolSettingsLogBlock)
      }

      is Screen.WhatsNewInInstalledTool -> {
        ui.statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew, context.whatsNewInstalledToolLogBlock)
      }

      is Screen.WhatsNewInAvailableTool -> {
        // Built inline so the entry carries the tool version held by the departing screen itself,
        // via the smart-cast of context.from.
        ui.statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew, {
          action = FusEnums.UIAction.CLOSE
          generator = context.generator
          withTool(context.from.toolVersion)
        })
      }

      is Screen.WhatsNewInApp -> {
        ui.statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew, context.whatsNewInAppLogBlock)
      }

      is Screen.WhatsNewInCurrentApp -> {
        // Same CLOSE shape as above, but tagged with the running app's own Build.version instead
        // of a tool.
        ui.statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew, {
          action = FusEnums.UIAction.CLOSE
          generator = context.generator
          withSelf(Build.version)
        })
      }

      is Screen.ThirdParty -> {
        // Uses positional arguments rather than a block builder.
        ui.statisticsManager.logger.log(Fus.Counters.UI.thirdPartySoftware, FusEnums.UIAction.CLOSE, context.generator)
      }

      is Screen.LeftoverIDEDirectories -> {
        ui.statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories, context.leftoverIdeDirectoriesLogBlock)
      }

      else -> Unit
    }
  }
}

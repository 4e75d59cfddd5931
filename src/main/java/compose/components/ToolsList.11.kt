package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.decorations.SecondaryText
import compose.jewel.TooltipArea
import jewel.unit

// Draws a tool's description: its progress bar while an action runs, otherwise its version line
// with a build/release date tooltip, followed by the what's-new link when there is one.
@Composable
private fun ToolDescription(entry: ApplicationManagerModelLocalEntryModel, opening: Boolean) {
  val i18n = LocalI18n.current
  val settingsManager = LocalSettingsManager.current
  val settings by settingsManager.settings.collectAsState()

  val progress = entry.progress
  // Build numbers appear only with internal settings on; detected (manually installed) tools and
  // installed ones each follow their own flag.
  val showBuildNumber = settings.internal.enabled && (if (entry.isDetected) settings.internal.showManuallyInstalledBuild else settings.internal.showInstalledBuild)

  Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      // A progress object whose state is HIDDEN counts as no progress, so the version line shows
      // instead of an empty bar.
      if (progress != null && progress.state.value.type != ActionProgress.ProgressType.HIDDEN) {
        ProgressBar(progress)
      } else {
        // Keyed on the release value and locale so the date is reformatted only when either
        // changes, not on every recomposition.
        val releaseDate = remember(entry.feedItem.released, i18n.locale) {
          val released = entry.feedItem.released
          // The date line is added only when both released and expires are non-empty; otherwise
          // the tooltip shows just the build.
          if (released.isNotEmpty() && entry.feedItem.expires.isNotEmpty()) "\n" + formatReleasedDate(released, i18n.locale)
          else ""
        }
        TooltipArea(i18n.tr("Build {{version}}", "version" to entry.feedItem.build + releaseDate)) {
          // While opening, the label replaces the version and the disambiguation note entirely.
          val name = if (opening) i18n.tr("Opening…") else
            getToolVersion(entry.feedItem, showBuildNumber) + if (entry.shouldDisambiguate) (entry.settings?.filter?.quality?.name?.let {
              " " + i18n.tr("will update to {{name}} when released", "name" to i18n.tr(it))
            } ?: "") else ""
          SecondaryText(name)
        }
      }
    }

    // The spacer is emitted only together with the link, so no gap remains when there is nothing
    // new.
    if (entry.defaultUpdate?.whatsNew != null) {
      Spacer(Modifier.height(0.75.unit))
      WhatsNewInToolLink(entry, FusEnums.UISource.TOOL_TAB)
    }
  }
}

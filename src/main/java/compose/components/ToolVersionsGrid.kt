/*
 * Renders one row per available version of a remote tool, with its version, build, optional
 * release label, an install button, an "Installed" label or install progress, and an actions
 * dropdown. ToolVersionsGrid collects the application manager state, matches each version to a
 * local entry and hands both to GridItem. Install buttons report their measured size back up, and
 * the shared minimum action width is fed back down to every row so the action column lines up.
 * GridMenu builds its dropdown from the same version and match, and both install paths run in
 * coroutines launched on the application manager.
 */
package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trd
import compose.components.decorations.SecondaryText
import compose.views.tools.components.InstallProgress
import jewel.Button
import jewel.Dropdown
import jewel.DropdownItem
import jewel.body3
import jewel.unit
import kotlin.math.ceil
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.HOVER_BACKGROUND

/**
 * Lists every entry of tool.versions in feed order inside a single Column, with no lazy loading or
 * scrolling of its own.
 */
@Composable
fun ToolVersionsGrid(
    tool: ApplicationManagerModelRemoteEntryModel,
    onItemInstall: (RemoteFeedItem, FusEnums.UIGenerator) -> Unit = { _, _ -> }
) {
  val applicationManager = LocalApplicationManager.current
  val density = LocalDensity.current.density
  // Collecting the state as Compose state recomposes the grid whenever the manager emits, so
  // matched local entries and their progress stay current.
  val model by applicationManager.state.collectAsState()
  // A remembered plain map rather than snapshot state: writing to it never triggers recomposition,
  // only the actionWidth assignment below does.
  val mapOfActionWidths = remember { mutableMapOf<String, Int>() }
  // Starts as Dp.Unspecified, which leaves widthIn(min = ...) without a minimum until the first
  // button has been measured.
  var actionWidth by remember { mutableStateOf(Dp.Unspecified) }

  Column(Modifier.fillMaxSize()) {
    // A version with no matching local entry gets null, which GridItem and GridMenu treat as "not
    // installed here".
    tool.versions.forEach { version ->
      val matchedInstalledTool = model.matchLocalEntry(tool, version.build)

      GridItem(
          availableVersion = version,
          availableTool = tool,
          matchedInstalledTool = matchedInstalledTool,
          actionWidth = actionWidth,
          // Keeps all action buttons as wide as the widest one measured so far.
          { size, id ->
            if (!mapOfActionWidths.containsKey(id)) {
              // Converts the measured pixel width to dp by dividing by the screen density and
              // rounding up. At a density of 2.0, a 180×60 px button is stored as 90.
              val actionSize = ceil(size.width / density).toInt()
              mapOfActionWidths[id] = actionSize
              // Only the first measurement per id is stored, so a later resize of a button with an
              // already-seen label is ignored; with entries of 90 and 110 the width becomes
              // 110.dp, and a later 100 leaves it there.
              val maxWidth = mapOfActionWidths.values.maxOrNull()
              actionWidth = if (maxWidth == null) Dp.Unspecified else maxWidth.dp
            }
          },
          { onItemInstall(version, it) },
      )
    }
  }
}

/**
 * Draws one version row: hover highlight, version and build on the left, then either release label
 * plus install action or a progress view, and finally the menu cell; the experimental opt-in
 * covers pointerMoveFilter.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun GridItem(
    availableVersion: RemoteFeedItem,
    availableTool: ApplicationManagerModelRemoteEntryModel,
    matchedInstalledTool: ApplicationManagerModelLocalEntryModel?,
    actionWidth: Dp,
    onActionPositioned: (IntSize, String) -> Unit,
    onItemInstall: (FusEnums.UIGenerator) -> Unit = {}
) {
  val applicationManager = LocalApplicationManager.current
  val i18n = LocalI18n.current
  // A non-null progress replaces the release label and action with InstallProgress.
  val progress = matchedInstalledTool?.progress
  val availableBuild = availableVersion.build

  // Recomputed only when progress or the number of installed builds changes; it is true only when
  // no progress exists and this build is in installedBuilds.
  val alreadyInstalled by
      remember(progress, availableTool.installedBuilds.size) {
        mutableStateOf(
            progress == null && availableTool.installedBuilds.contains(availableBuild))
      }

  var isHovered by remember { mutableStateOf(false) }

  // The version whose build matches the tool's own feed item is drawn in SemiBold.
  val isDefaultVersion = availableTool.feedItem.build == availableBuild

  // Both hover callbacks return false, so the pointer events are not consumed here.
  Row(
      Modifier.pointerMoveFilter(
              onExit = {
                isHovered = false
                false
              },
              onEnter = {
                isHovered = true
                false
              },
          )
          .background(if (isHovered) HOVER_BACKGROUND.current else Color.Transparent)
          .fillMaxWidth()
          .padding(vertical = 1.5.unit),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
  ) {
    // weight(1f) gives the text column all leftover width, pushing the label, action and menu
    // cells to the right edge.
    Row(
        modifier =
            Modifier.padding(end = 0.25.unit)
                .weight(1f)
                .padding(start = APP_HORIZONTAL_PADDING)
                .alignByBaseline()) {
          Column {
            Text(
                text = availableVersion.version,
                fontWeight = if (isDefaultVersion) FontWeight.SemiBold else FontWeight.Normal,
            )
            Spacer(modifier = Modifier.height(0.75.unit))
            SecondaryText(text = availableBuild, style = MaterialTheme.typography.body3)
          }
        }

    if (progress == null) {
      // An empty release string shows no label at all, so the action shifts left in that row.
      if (availableVersion.released.isNotEmpty()) {
        SecondaryText(
            text = i18n.trd(availableVersion.released),
            modifier = Modifier.width(14.unit).alignByBaseline(),
            style = MaterialTheme.typography.body3)
      }

      // The same minimum width on every row keeps the action cells aligned down the grid.
      Row(
          modifier = Modifier.widthIn(min = actionWidth).alignByBaseline(),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.Top,
      ) {
        if (alreadyInstalled) {
          Row(
              modifier = Modifier.heightIn(min = 3.unit).widthIn(min = actionWidth),
              horizontalArrangement = Arrangement.Center,
              verticalAlignment = Alignment.CenterVertically) {
                SecondaryText(
                    i18n.trc("Label indicating the version is already installed", "Installed"),
                    style = MaterialTheme.typography.body2)
              }
        } else {
          val buttonText = i18n.tr("Install")

          // Reports the MOUSE generator to the caller before starting the install; the install
          // itself runs asynchronously, so the click returns at once.
          val onInstallClick: () -> Unit = {
            val applicationType = availableVersion.applicationType
            onItemInstall(FusEnums.UIGenerator.MOUSE)
            applicationManager.launch {
              applicationManager.installToolBuild(applicationType, availableBuild)
            }
          }

          // onGloballyPositioned reports the button size on each layout, keyed by its label; the
          // test tag includes the build so each row's button can be found.
          Button(
              textContent = buttonText,
              onClick = onInstallClick,
              modifier =
                  Modifier.widthIn(min = actionWidth)
                      .onGloballyPositioned { onActionPositioned(it.size, buttonText) }
                      .testTag("button $availableBuild"),
          )
        }
      }
    } else {
      Row(modifier = Modifier.alignByBaseline(), horizontalArrangement = Arrangement.End) {
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
          InstallProgress(progress)
        }
      }
    }

    // A fixed-size cell so the menu icon takes the same space in every row.
    Row(
        modifier =
            Modifier.padding(start = 0.25.unit, end = APP_HORIZONTAL_PADDING)
                .size(MORE_ICON_SIZE),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
      GridMenu(availableVersion, availableTool, matchedInstalledTool)
    }
  }
}

/**
 * Offers "What's new" when the version has whatsNew data and "Install one more instance" when a
 * local entry matched; the string keys link each item to its branch in the handler.
 */
@Composable
private fun GridMenu(
    availableVersion: RemoteFeedItem,
    availableTool: ApplicationManagerModelRemoteEntryModel,
    installedTool: ApplicationManagerModelLocalEntryModel?
) {
  val applicationManager = LocalApplicationManager.current
  val navigator = LocalNavigator.current
  val statsCollector = LocalStatisticsManager.current
  val i18n = LocalI18n.current

  val progress = installedTool?.progress

  // Rebuilt on each recomposition, so the items follow the current match and progress.
  val menuItems = mutableListOf<DropdownItem<String>>()
  if (availableVersion.whatsNew != null) {
    menuItems.add(DropdownItem(i18n.tr("What's new"), "whats-new"))
  }

  if (installedTool != null) {
    menuItems.add(
        DropdownItem(i18n.tr("Install one more instance"), "install-again", progress == null))
  }

  // With neither item present the dropdown is disabled rather than opening an empty menu.
  Dropdown(
      menuItems,
      { key ->
        when (key) {
          "whats-new" -> {
            // The statistics event is logged before navigating to the version's What's new screen.
            statsCollector.logger.logVararg(Fus.Counters.UI.whatsNew, OpenAvailableVersionEvent(availableVersion))
            navigator.navigate(
                Screen.WhatsNewInAvailableTool(
                    ApplicationManagerModelRemoteFeedItem.fromFeedItem(availableVersion),
                    availableTool.feedItem.applicationType))
          }
          "install-again" -> {
            statsCollector.logger.logVararg(
                Fus.Counters.UI.installedTools,
                InstallOtherVersionEvent(ApplicationManagerModelRemoteFeedItem.fromFeedItem(availableVersion)))
            // Unlike the row's Install button, this path passes the whole feed item to
            // installRemoteFeedItem inside a launched coroutine.
            applicationManager.launch {
              applicationManager.installRemoteFeedItem(availableVersion)
            }
          }
        }
      },
      enabled = menuItems.isNotEmpty(),
      anchorIndication = MoreIconHoverIndication(),
      modifier = Modifier.testTag("Tool version dropdown"),
  ) {
    MoreIcon(i18n.tr("Actions"))
  }
}

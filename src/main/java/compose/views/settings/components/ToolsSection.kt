package compose.views.settings.components

import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsShellScriptsManager
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.humanFileSize
import compose.components.decorations.FadeInOut
import compose.components.decorations.defaultTween
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.FormFields
import compose.components.form.PathInput
import compose.components.form.formField
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import navigation.LocalNavigator

@Composable
fun ToolsSection(
	onClick: () -> Unit,
	modifier: Modifier = Modifier,
	expanded: Boolean = false
) {
	val osShellScriptsManager = LocalOsShellScriptsManager.current
	val statisticsManager = LocalStatisticsManager.current
	val settingsManager = LocalSettingsManager.current
	val navigator = LocalNavigator.current
	val diskSize = LocalDiskUsage.current
	val i18n = LocalI18n.current

	val diskUsage = diskSize.diskUsage.collectAsState()
	val settings = settingsManager.settings.collectAsState()
	// Entries whose directoryInfo is null count as 0 bytes, so the total can understate the real
	// size but never fails on a partial scan. Both sizes are shown with one decimal place.
	val humanizedDiskUsage = derivedStateOf {
		humanFileSize(diskUsage.value.leftoverIDEDirectoryInfo.sumOf { it.directoryInfo?.size ?: 0L }, 1)
	}
	val humanizedDownloadCache = derivedStateOf {
		humanFileSize(diskUsage.value.downloadCacheBytes, 1)
	}

	// Read once and handed to the fields below, so their paddings follow the current layout
	// direction.
	val layoutDirection = LocalLayoutDirection.current

	CollapsibleSection(
		title = i18n.tr("Tools") ,
		expanded = expanded,
		onHeaderClick = onClick,
		accordionSwitchModifier = modifier
	) {
		val applicationManager = LocalApplicationManager.current
		BooleanPreference(
			text = i18n.tr("Update all tools automatically"),
			value = settings.value.tools.updateAllAutomatically,
			onChange = ToolsUpdateAllAutomatically(settingsManager)
		)
		val defaultLocation = StandardPaths.appLocalDataLocation

		// The location actually used is shown back in the field.
		PathInput(
			path = settings.value.install_location?.ifEmpty { null } ?: defaultLocation,
			onValueChange = { value ->
				applicationManager.launch { applicationManager.updateToolsInstallLocation(value) }
				value
			},
			filePickerLabel = i18n.tr("Change…"),
			label = i18n.tr("Tools install location"),
			placeholder = defaultLocation
		)

		// While old builds take disk space, the option offers removing them.
		BooleanPreference(
			text = i18n.tr("Keep previous versions of tools to enable instant rollback"),
			value = settings.value.channelHistory > 1,
			onChange = { value ->
				settingsManager.settings.update { old ->
					old.copy(
						channelHistory = if (value) 5 else 1
					)
				}
			},
			description = { RemoveOldBuildsContent(diskUsage, i18n, applicationManager)(this) }
		)
		// The Dock reload option is only offered on macOS. On other systems the setting keeps its
		// stored value but cannot be changed here.
		if (com.jetbrains.toolbox.OS.isMac) {
			BooleanPreference(
				text = i18n.tr("Reload Dock after update"),
				value = settings.value.tools.restartDockWhenUpdated,
				onChange = SetToolsEnabled(settingsManager),
				description = i18n.tr("If there are pinned tools in Dock, reload Dock after update to refresh them")
			)
		}

		Column(
			modifier = Modifier.formField(FormFields.ShellScripts),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			BooleanPreference(
				text = i18n.tr("Generate shell scripts"),
				value = settings.value.shellScripts.enabled,
				onChange = SetShellScriptsEnabled(settingsManager)
			)

			// The scripts location field stays hidden while shell scripts are disabled, but its
			// stored value is left untouched.
			FadeInOut(
				visible = settings.value.shellScripts.enabled,
				enter = expandVertically(defaultTween()) + fadeIn(defaultTween()),
				exit = shrinkVertically(defaultTween()) + fadeOut(defaultTween()),
				content = { ShellScriptsLocationField(osShellScriptsManager, i18n, settings, settingsManager)(this) }
			)
		}

		// Only shown when leftover IDE directories were found. The figure is an upper bound
		// because entries with unknown size count as 0.
		FadeInOut(
			visible = diskUsage.value.leftoverIDEDirectoryInfo.isNotEmpty(),
			content = { LeftoverDirectoriesField(layoutDirection, i18n, statisticsManager, navigator, humanizedDiskUsage)(this) }
		)
		// Hidden when the cache is exactly 0 bytes, so clearing is only offered when there is
		// something to remove.
		FadeInOut(
			visible = diskUsage.value.downloadCacheBytes > 0L,
			content = { ToolsFieldContent(layoutDirection, i18n, diskSize, humanizedDownloadCache)(this) }
		)
	}
}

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
	// size but never fails on a partial scan. The second argument to humanFileSize is passed as 1
	// here but omitted for the versions total.
	val humanizedDiskUsage = derivedStateOf {
		humanFileSize(diskUsage.value.leftoverIDEDirectoryInfo.sumOf { it.directoryInfo?.size ?: 0L }, 1)
	}
	val humanizedDownloadCache = derivedStateOf {
		humanFileSize(diskUsage.value.downloadCacheBytes, 1)
	}

	CollapsibleSection(
		title = i18n.tr("Tools") ,
		expanded = expanded,
		onClick = onClick,
		modifier = modifier
	) {
		val applicationManager = LocalApplicationManager.current
		// Each preference change writes settings first and then calls scheduleUpdateCheck, so the
		// check runs against the already updated settings.
		BooleanPreference(
			text = i18n.tr("Update all tools automatically"),
			value = settings.value.tools.updateAllAutomatically,
			onValueChanged = { value ->
				settingsManager.updateSettings { old ->
					old.copy(
						tools = old.tools.copy(
							updateAllAutomatically = value
						)
					)
				}
				settingsManager.scheduleUpdateCheck()
			}
		)
		val defaultLocation = StandardPaths.getAppLocalDataLocation()

		PathInput(
			value = settings.value.install_location?.ifEmpty { null } ?: defaultLocation,
			onValueChanged = { value ->
				applicationManager.changeInstallLocation(value)
			},
			buttonTitle = i18n.tr("Change…"),
			title = i18n.tr("Tools install location"),
			defaultLocation = defaultLocation
		)

		BooleanPreference(
			text = i18n.tr("Keep previous versions of tools to enable instant rollback"),
			value = settings.value.channelHistory > 1,
			onValueChanged = { value ->
				settingsManager.updateSettings { old ->
					old.copy(
						channelHistory = if (value) 5 else 1
					)
				}
				settingsManager.scheduleUpdateCheck()
			},
			content = {
				if (diskUsage.value.versionsDirectoryInfo.isNotEmpty()) {
					Row(
						modifier = Modifier.fillMaxWidth()
					) {
						SecondaryButton(
							title = i18n.tr("Free up disk space"),
							onClick = {
								applicationManager.removePreviousVersions()
							}
						)
						Spacer(modifier = Modifier.width(8.dp))
						Text(
							text = humanFileSize(diskUsage.value.versionsDirectoryInfo.sumOf { it.size }),
							fontSize = 12.sp,
							color = TextColor
						)
					}
				}
			}
		)
		// The Dock reload option is only offered on macOS. On other systems the setting keeps its
		// stored value but cannot be changed here.
		if (com.jetbrains.toolbox.OS.isMac()) {
			BooleanPreference(
				text = i18n.tr("Reload Dock after update"),
				value = settings.value.tools.restartDockWhenUpdated,
				onValueChanged = { value ->
					settingsManager.updateSettings { old ->
						old.copy(
							tools = old.tools.copy(
								restartDockWhenUpdated = value
							)
						)
					}
					settingsManager.scheduleUpdateCheck()
				},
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
				onValueChanged = { value ->
					settingsManager.updateSettings { old ->
						old.copy(
							shellScripts = old.shellScripts.copy(
								enabled = value
							)
						)
					}
					settingsManager.scheduleUpdateCheck()
				}
			)

			// The scripts location and suffix fields stay hidden while shell scripts are disabled,
			// but their stored values are left untouched.
			FadeInOut(
				visible = settings.value.shellScripts.enabled,
				onDismiss = { showHint() },
				enter = expandVertically(defaultTween()) + fadeIn(defaultTween()),
				exit = shrinkVertically(defaultTween()) + fadeOut(defaultTween())
			) {
				Column(
					verticalArrangement = Arrangement.Top,
					horizontalAlignment = Alignment.Start,
					modifier = Modifier.widthIn(min = 350.dp)
				) {
					PathInput(
						value = settings.value.shellScripts.path ?: "",
						onValueChanged = { value ->
							settingsManager.updateSettings { old ->
								old.copy(
									shellScripts = old.shellScripts.copy(
										path = value.takeIf { it.isNotEmpty() }
									)
								)
							}
							settingsManager.scheduleUpdateCheck()
						},
						buttonTitle = i18n.tr("Change…"),
						directory = true,
						title = i18n.tr("Scripts location"),
						required = false,
						defaultLocation = osShellScriptsManager.defaultLocation
					)

					// Unlike the other settings here, a suffix change does not call
					// scheduleUpdateCheck, and an empty suffix is stored as "" rather than null.
					TextField(
						value = settings.value.shellScripts.pathSuffix ?: "",
						onValueChanged = { value ->
							settingsManager.updateSettings { old ->
								old.copy(
									shellScripts = old.shellScripts.copy(
										pathSuffix = value
									)
								)
							}
						},
						modifier = Modifier.fillMaxWidth(),
						label = i18n.tr("Suffix")
					)
				}
			}

			// Read once and used by both summaries below, so their label-and-size text follows the
			// current layout direction. For example, RTL layouts get TextDirection.Rtl.
			val layoutDirection = LocalLayoutDirection.current

			// Only shown when leftover IDE directories were found. The figure is an upper bound
			// ("up to") because entries with unknown size count as 0.
			FadeInOut(
				visible = diskUsage.value.leftoverIDEDirectoryInfo.isNotEmpty(),
			) {
				Column {
					Text(
						buildAnnotatedString {
							append("${i18n.tr("This action will delete up to")}:")
							append("\n")
							append(humanizedDiskUsage.value)
						},
						fontSize = 12.sp,
						style = TextStyle(
							textDirection = if (layoutDirection == LayoutDirection.Rtl) TextDirection.Rtl else TextDirection.Ltr
						)
					)
					Spacer(modifier = Modifier.height(8.dp))

					Row(
						modifier = Modifier.fillMaxWidth()
					) {
						SecondaryButton(
							title = i18n.tr("Delete leftovers"),
							onClick = {
								navigator.load(
									DispatchedDestination(
										location = Location(
											listOf(
												"leftover",
												"confirm-delete"
											)
										),
										paneFactory = { ConfirmDeleteLeftoverDialog() }
									)
								)
							}
						)
						Spacer(modifier = Modifier.width(8.dp))
						TextButton(
							title = i18n.tr("Info"),
							onClick = {
								statisticsManager.requestChangePane(
									DispatchedDestination(
										location = Location(
											listOf(
												"statistics",
												"disk-usage"
											)
										),
										paneFactory = { StatisticsDialog() }
									)
								)
							}
						)
					}
				}
			}
			// Hidden when the cache is exactly 0 bytes, so the delete button only appears when
			// there is something to remove.
			FadeInOut(
				visible = diskUsage.value.downloadCacheBytes > 0L,
			) {
				Column {
					Text(
						buildAnnotatedString {
							append("${i18n.tr("Download cache")}:")
							append("\n")
							append(humanizedDownloadCache.value)
						},
						fontSize = 12.sp,
						style = TextStyle(
							textDirection = if (layoutDirection == LayoutDirection.Rtl) TextDirection.Rtl else TextDirection.Ltr
						)
					)
					Spacer(modifier = Modifier.height(8.dp))

					Row(
						modifier = Modifier.fillMaxWidth()
					) {
						SecondaryButton(
							title = i18n.tr("Delete download cache"),
							onClick = {
								diskSize.cleanDownloadCache()
							}
						)
					}
				}
			}
		}
	}
}

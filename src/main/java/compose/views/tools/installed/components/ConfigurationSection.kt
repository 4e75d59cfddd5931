/*
 * Builds the collapsible configuration panel for one installed tool and writes each change back
 * through the ApplicationManager. Display name, install location, safe storage and shell script
 * name appear for every tool, the administrator toggle only on Windows, and heap size, data
 * location, JVM options and memory sharing only when the tool has IntelliJ settings. Heap size is
 * edited as local text state whose validity is derived from it, and it is saved only when the
 * input loses focus. Each save runs in a coroutine launched on applicationManager, so the UI never
 * waits for it.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.isIgnoringSafeStorage
import com.jetbrains.toolbox.datamodel.isRequiringSafeStorage
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.Field
import compose.components.form.PathInput
import compose.components.form.DefaultFieldPaddings
import jewel.unit
import kotlinx.coroutines.launch

@Composable
fun ConfigurationSection(tool: ApplicationManagerModelLocalEntryModel) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // Expanding the section logs a toolSettings UI counter with the expand action and the
    // generator passed to onExpand.
    CollapsibleSection(
        title = i18n.tr("Configuration"),
        onExpand = { generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                action = FusEnums.UIAction.EXPAND_SECTION
                this.generator = generator
            }
        },
    ) {
        val osIntegration = LocalOsIntegration.current
        val applicationManager = LocalApplicationManager.current

        // Default field paddings without the top padding
        Field(
            paddings = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = 0.unit,
                end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = DefaultFieldPaddings.calculateBottomPadding(),
            ),
        ) {
            with(DisplayNameField(tool, i18n, applicationManager)) { invoke() }
        }

        Field(
            label = { with(InstallLocationLabel(i18n)) { invoke() } },
            trailingAction = { CopyPathButton(tool, i18n)() },
            description = { with(ShowPathLink(i18n, osIntegration, tool)) { invoke() } },
        ) {
            with(DisplayPathText(tool)) { invoke() }
        }

        Field(
            label = { Text(i18n.tr("Ignore safe storage issues")) },
            description = {
                if (tool.isRequiringSafeStorage) {
                    Text(i18n.tr("Unable to start a new instance without safe storage"))
                }
                if (tool.isRequiringSafeStorage && !osIntegration.hasSecretService()) {
                    Text(i18n.tr("Restarting a running instance reuses its safe storage and requires no additional setup."))
                }
                Text(i18n.tr("Exposes the environment variable ignore_secure_storage_setup=true to the running environment"))
            },
        ) {
            CheckboxPreference(checked = tool.isIgnoringSafeStorage)
        }

        // The administrator toggle is composed only on Windows.
        if (OS.isWindows) {
            BooleanPreference(
                text = i18n.tr("Run as administrator"),
                value = tool.settings?.runAsAdmin ?: false,
                onChange = { applicationManager.launch { applicationManager.setRunAsAdmin(tool, it) } },
            )
        }

        // Everything in this block is composed only when the tool has IntelliJ settings.
        tool.settingsModel.intellij?.let { intellij ->
            val defaultXmx = remember { normalizeXmx(intellij.defaultXmx) }
            // This holds the raw text the user is editing. It starts from the saved xmx converted
            // to megabytes, or from the default when no xmx is saved.
            var currentXmx by remember {
                mutableStateOf(
                    intellij.xmx?.let { normalizeXmx(it).toString() } ?: defaultXmx.toString()
                )
            }
            val isInvalidXmx by remember { derivedStateOf { currentXmx.toLongOrNull() == null } }
            val isOutOfRangeXmx by remember {
                // For example, with a default of 2048, "1024" is out of range, while "4096" and
                // "abc" are not (non-numbers are caught by isInvalidXmx).
                derivedStateOf { currentXmx.toLongOrNull()?.let { it < defaultXmx } ?: false }
            }
            val isValidXmx by derivedStateOf { !isInvalidXmx && !isOutOfRangeXmx }

            Field(
                description = {
                    if (!isValidXmx) {
                        // When the text is not a number, only that message is shown, never the
                        // out-of-memory warning.
                        if (isInvalidXmx) {
                            Text(i18n.tr("The input is not a number"))
                        } else if (isOutOfRangeXmx) {
                            Text(i18n.tr("Some IDE features may crash with Out of Memory error"))
                        }
                    }
                },
            ) {
                // Typing only updates currentXmx. On blur, non-numeric text is replaced by the
                // default (with a default of 2048, "abc" becomes "2048"), and the result is saved.
                // A number below the default is still saved, with only a warning shown.
                LabeledPreference(
                    name = i18n.tr("Maximum Java heap size (MB)"),
                    trailingContent = {
                        ControlledTextInput(
                            inputValue = currentXmx,
                            onInputValueChange = { currentXmx = it },
                            onBlur = { xmx ->
                                val actualXmx = if (xmx.toLongOrNull() != null) xmx else defaultXmx.toString()

                                currentXmx = actualXmx

                                applicationManager.launch {
                                    applicationManager.setXmx(
                                        localEntryModel = tool,
                                        xmx = actualXmx,
                                    )
                                }
                            },
                            isValid = isValidXmx,
                        )
                    }
                )
            }

            // onValueChange starts the save in the background and returns the new path unchanged
            // to PathInput.
            PathInput(
                path = intellij.dataLocation,
                label = i18n.tr("System, config and logs directory"),
                filePickerLabel = i18n.tr("Select…"),
                onValueChange = { newConfigPath ->
                    applicationManager.launch { applicationManager.setDataLocation(tool, newConfigPath) }
                    newConfigPath
                },
            )

            Field {
                with(EditJvmOptionsLink(i18n, statisticsManager, applicationManager, tool, osIntegration)) { invoke() }
            }

            Field {
                // Sharing logs its statistics counter first, then launches the share call.
                ShareXmxRow(
                    i18n = i18n,
                    onShareXmx = {
                        statisticsManager.logger.log(Fus.Counters.UI.shareMemorySettings)
                        applicationManager.launch {
                            applicationManager.shareXmx(
                                osIntegration = osIntegration,
                                model = tool,
                            )
                        }
                    }
                )
            }
        }

        // The shell script name field is shown for every tool, with or without IntelliJ settings.
        ShellScriptNameField(tool)
    }
}

/**
 * Converts a JVM heap value to whole megabytes. A bare number counts as bytes, so "2147483648"
 * gives 2048. A k suffix is divided by 1024, so "524288k" gives 512. A g suffix is multiplied by
 * 1024, so "2g" gives 2048. An m suffix is taken as is. Any text that still fails to parse gives
 * 0.
 */
private fun normalizeXmx(xmx: String): Long =
    xmx.toLongOrNull()?.let {
        it / (1024 * 1024)
    } ?: when {
        // trimEnd removes every trailing k or K, and the division truncates, so "1000k" gives 0.
        xmx.endsWith('k', true) -> xmx.trimEnd('k', 'K').toLongOrNull()?.let {
            it / 1024
        } ?: 0L

        xmx.endsWith('g', true) -> xmx.trimEnd('g', 'G').toLongOrNull()?.let {
            it * 1024
        } ?: 0L

        xmx.endsWith('m', true) -> xmx.trimEnd('m', 'M').toLongOrNull() ?: 0L
        else -> xmx.toLongOrNull() ?: 0L
    }

/*
 * Renders an editable shell script name for one installed tool, but only when the tool has an
 * IntelliJ settings model or its application type is "Fleet". ShellScriptNameField gets its
 * managers from composition locals and keeps the typed name and its validity in remembered state.
 * Each valid edit saves the tool's channel settings in a coroutine launched on the application
 * manager. Whether the input is enabled, and which messages appear below it, depend on the global
 * shell-scripts flag and on a validation of the scripts location. Every "Configure" link goes
 * through navigateToShellScriptGenerationOptions.
 */
package compose.views.tools.installed.components

import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Row
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.jetbrains.toolbox.ShellScriptsPathValidationResults
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsShellScriptsManager
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.LinkButton
import compose.components.TaggedText
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.fastTween
import compose.components.form.Field
import compose.components.form.FormFields
import compose.navigation.Navigator

import jewel.Input

import navigation.Screen
import navigation.LocalNavigator

import unnamed.SECONDARY_TEXT_COLOR
import kotlinx.coroutines.launch

/**
 * The three configure links share this helper, so every click logs the same statistics counter and
 * then opens Settings with the ShellScripts field highlighted.
 */
private fun navigateToShellScriptGenerationOptions(statisticsManager: StatisticsManager, navigator: Navigator) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { }
    navigator.navigate(Screen.Settings(initialHighlightedField = FormFields.ShellScripts))
}

@Composable
fun ShellScriptNameField(tool: ApplicationManagerModelLocalEntryModel) {
    val osShellScriptsManager = LocalOsShellScriptsManager.current
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val settingManager = LocalSettingsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val selfSettings by settingManager.settings.collectAsState()
    // Remembered with no keys, so it is computed once while this field stays in composition; a
    // later change to the tool's default name is not reflected here.
    val defaultShellScriptName = remember {
        tool.settingsModel.shellScripts?.shellScriptDefaultName ?: i18n.tr("<not specified>")
    }
    // Keyed on the stored name and the enabled flag, so a change to either replaces the text and
    // drops any unsaved, invalid input. Example: with a null stored name, the field shows
    // defaultShellScriptName when generation is enabled and an empty string when it is disabled.
    val shellScriptNameState = remember(tool.settings?.shellScript, selfSettings.shellScripts.enabled) {
        val value = tool.settings?.shellScript.orEmpty()
        // Without a custom name, enabled generation shows the default script name
        mutableStateOf(
            if (value.isEmpty() && selfSettings.shellScripts.enabled) defaultShellScriptName else value
        )
    }
    // Not keyed, so the error flag outlives resets of the name state until the next edit
    // recomputes it.
    val shellScriptNameErrorState = remember { mutableStateOf(false) }

    // Tools that are neither IntelliJ-based nor Fleet render nothing from this composable.
    if (tool.settingsModel.intellij != null || tool.feedItem.applicationType == "Fleet") {
        val generationEnabled = selfSettings.shellScripts.enabled
        val shellScriptsLocation =
            osShellScriptsManager.shellScriptsLocation(selfSettings)

        // When generation is off, the location is not validated and counts as Valid, so no
        // external error is derived.
        val validationResult =
            if (generationEnabled) osShellScriptsManager.validateShellPath(shellScriptsLocation)
            else ShellScriptsPathValidationResults.Valid
        val externalError =
            if (validationResult != ShellScriptsPathValidationResults.Valid)
                validationResult.verboseMessage.toLocalizedString()
            else null
        // NotInPath produces a message but does not block anything: the input stays enabled and
        // the location text keeps its secondary color. Every other non-Valid result disables the
        // input.
        val isExternalError =
            validationResult != ShellScriptsPathValidationResults.Valid &&
                    validationResult != ShellScriptsPathValidationResults.NotInPath

        Field(
            input = {
                Row(verticalAlignment = Alignment.Bottom) {
                    Input(
                        value = shellScriptNameState.value,
                        modifier = Modifier.testTag("shellScriptNameInput"),
                        isError = shellScriptNameErrorState.value,
                        enabled = generationEnabled && !isExternalError,
                        errorText = i18n.tr("Shell script name"),
                        placeholder = defaultShellScriptName,
                        onValueChange = { newValue ->
                            shellScriptNameState.value = newValue
                            if (!osShellScriptsManager.validateShellScriptName(newValue)) {
                                // Invalid text stays on screen but is not saved, so the previously
                                // stored name remains in effect.
                                shellScriptNameErrorState.value = true
                            } else {
                                shellScriptNameErrorState.value = false
                                // An emptied field is saved as null rather than "", which removes
                                // the custom name instead of storing a blank one.
                                val newValueNullable = newValue.takeIf { it.isNotEmpty() }
                                (tool.settings ?: ChannelSettings()).let {
                                    // The save runs asynchronously, and each keystroke that passes
                                    // validation launches its own save.
                                    applicationManager.launch {
                                        applicationManager.saveChannelSettings(
                                            tool.feedItem.applicationType,
                                            tool.channelId,
                                            it.copy(shellScript = newValueNullable)
                                        )
                                    }
                                }
                            }
                        }
                    )
                }
            },
            description = {
            if (generationEnabled) {
                // With generation on and a location problem, the validator's localized message is
                // shown in the onError color and followed by a Configure link.
                if (externalError != null) {
                    run {
                        CompositionLocalProvider(
                            LocalTextStyle provides LocalTextStyle.current.copy(color = MaterialTheme.colors.onError)
                        ) {
                            TaggedText(
                                text = externalError + " " + i18n.tr("[link]Configure…[/link]"),
                                onLinkClick = { navigateToShellScriptGenerationOptions(statisticsManager, navigator) }
                            )
                        }
                    }
                }
            } else {
                // With generation off, this notice is the only description shown; the name-error
                // hint and the location line below are skipped.
                run {
                    TaggedText(
                        text = i18n.tr("Shell scripts generation is disabled. [link]Configure…[/link]"),
                        Modifier.testTag("configureShellScriptsGenerationButton"),
                        onLinkClick = { navigateToShellScriptGenerationOptions(statisticsManager, navigator) }
                    )
                }
            }
            if (generationEnabled) {
                run {
                    // The reserved-symbol hint animates in only while the latest edit failed
                    // validateShellScriptName, and it animates out once an edit passes.
                    FastFadeInOut(
                        visible = shellScriptNameErrorState.value,
                        enter = fadeIn(fastTween()) + expandVertically(fastTween()),
                        exit = fadeOut(fastTween()) + shrinkVertically(fastTween()),
                        content = {
                            Text(
                                text = i18n.tr("Don't use reserved symbols like /, \\ or \$"),
                                color = MaterialTheme.colors.error,
                                style = MaterialTheme.typography.body2
                            )
                        }
                    )
                    // Shown whenever generation is on. For a blocking location error it uses the
                    // text field's disabled text color (textColor(false)), which matches the
                    // disabled input.
                    Text(
                        text = i18n.tr("Location {{path}}", "path" to shellScriptsLocation),
                        color = if (isExternalError) TextFieldDefaults.textFieldColors()
                            .textColor(false).value else SECONDARY_TEXT_COLOR.current,
                        style = MaterialTheme.typography.body2
                    )
                    // Shown only for a Valid location; for any error, NotInPath included, the
                    // Configure link in the error message above takes its place.
                    if (validationResult == ShellScriptsPathValidationResults.Valid) {
                        LinkButton(
                            text = i18n.tr("Configure shell scripts generation…"),
                            onClick = { navigateToShellScriptGenerationOptions(statisticsManager, navigator) },
                            modifier = Modifier.testTag("configureShellScriptsGenerationButton")
                        )
                    }
                }
            }
            }
        )
    }
}

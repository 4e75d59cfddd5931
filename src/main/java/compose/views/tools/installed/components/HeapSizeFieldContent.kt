/*
 * Renders the maximum-heap-size row: a label, a text input for the heap value, and an MB suffix.
 * The input's text and error flag come from the shared inputValueState and isValidXmxState, read
 * through ConfigurationSection2. Edits go to a HeapSizeInputHandler built from those same states
 * plus the application manager, tool and IntelliJ settings.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.IntelliJModel

import jewel.Input
import jewel.Label
import jewel.unit

import name.kropp.kotlinx.gettext.I18n

/**
 * Holds what the row needs so invoke can be called from inside a RowScope, and passes the two
 * states on to the input handler.
 */
internal class HeapSizeFieldContent(
    private val i18n: I18n,
    private val defaultXmx: Long,
    private val inputValueState: MutableState<String>,
    private val isValidXmxState: State<Boolean>,
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val intellijSettings: IntelliJModel
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // alignByBaseline on the label, the input and the MB text lines all three up on one
            // text baseline inside the Row.
            Label(i18n.tr("Maximum heap size"), modifier = Modifier.alignByBaseline())
            Spacer(modifier = Modifier.width(width = 1.unit))
            // The placeholder shows defaultXmx while the field is empty, and isError is on
            // whenever the validity state reads false.
            Input(
                value = ConfigurationSection2.inputValue(inputValueState),
                modifier = Modifier
                    .alignByBaseline()
                    .width(width = 7.unit)
                    .testTag(tag = "heapSize"),
                placeholder = defaultXmx.toString(),
                isError = ConfigurationSection2.isValidXmx(isValidXmxState).not(),
                onValueChange = HeapSizeInputHandler(defaultXmx, applicationManager, inputValueState, isValidXmxState, tool, intellijSettings)
            )
            // The spacers on both sides of the input give the same one-unit gap before and after
            // it.
            Spacer(modifier = Modifier.width(width = 1.unit))
            Text(text = i18n.tr("MB"), modifier = Modifier.alignByBaseline())
        }
    }
}

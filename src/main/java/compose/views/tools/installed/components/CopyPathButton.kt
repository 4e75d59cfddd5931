/*
 * Composable button that copies the tool's full path to the clipboard, labelled with translated
 * text, when invoked inside a composition.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import components.CopyToClipboardButton
import name.kropp.kotlinx.gettext.I18n

internal class CopyPathButton(private val tool: ApplicationManagerModelLocalEntryModel, private val i18n: I18n) {
    @Composable
    operator fun invoke() {
        CopyToClipboardButton(tool.fullPath, i18n.tr("Copy path to clipboard"))
    }
}

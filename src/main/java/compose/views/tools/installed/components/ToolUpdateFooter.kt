/*
 * Renders the update footer for one installed tool. When the tool has a default update, it shows
 * either the update controls or the install progress, cross-fading between them, plus an optional
 * what's-new link pushed to the right. The choice depends on tool.progress: while it is null, the
 * update button (and a Skip button for undetected tools) are visible; once it is non-null, the
 * progress view replaces them. Button clicks start coroutines on the application manager, passing
 * the caller's onUpdating or onSkipping callback along.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.fus.FusEnums

import compose.components.UpdateButton
import compose.components.WhatsNewInToolLink
import compose.components.decorations.FastFadeInOut
import compose.views.tools.components.InstallProgress

import jewel.Button
import jewel.unit
import kotlinx.coroutines.launch

@Composable
fun ToolUpdateFooter(
    tool: ApplicationManagerModelLocalEntryModel,
    displayWhatsNewLink: Boolean = true,
    onSkipping: () -> Unit = {},
    onUpdating: () -> Unit = {}
) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    // Read once so both fade conditions and the null check below agree on the same value during
    // this composition.
    val progress = tool.progress

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(3.5.unit),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The local copy lets the compiler smart-cast it to non-null in the branch; when it is
        // null, the row stays empty but keeps its fixed height.
        val defaultUpdate = tool.defaultUpdate
        if (defaultUpdate != null) {
            // Both fades sit in one Box so the outgoing and incoming content overlap at the
            // top-left instead of being laid out side by side.
            Box(contentAlignment = Alignment.TopStart) {
                FastFadeInOut(
                    progress == null
                ) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        UpdateButton(
                            defaultUpdate,
                            onClick = { applicationManager.launch { updateTool(onUpdating, tool, applicationManager) } }
                        )
                        Spacer(Modifier.width(1.unit))
                        // Skip is offered only when the tool is not detected.
                        if (!tool.isDetected) {
                            Button(
                                i18n.tr("Skip"),
                                onClick = { applicationManager.launch { skipToolUpdate(onSkipping, applicationManager, tool) } }
                            )
                        }
                    }
                }
                FastFadeInOut(
                    progress != null
                ) {
                    // The fade's visibility flag does not smart-cast progress, so it is checked
                    // again before being handed to InstallProgress.
                    if (progress != null) {
                        InstallProgress(progress = progress)
                    }
                }
            }
            if (displayWhatsNewLink) {
                // weight(1f) claims the remaining width, so the End arrangement places the link at
                // the right edge, 3 units clear of the buttons.
                Row(
                    modifier = Modifier
                        .padding(start = 3.unit)
                        .weight(1f),
                    horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top
                ) {
                    // The link appears only when the update carries what's-new content.
                    FastFadeInOut(defaultUpdate.whatsNew != null) {
                        WhatsNewInToolLink(
                            tool = tool,
                            sourceForFUS = FusEnums.UISource.TOOL_SETTINGS
                        )
                    }
                }
            }
        }
    }
}

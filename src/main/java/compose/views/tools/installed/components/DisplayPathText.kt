/*
 * Shows the tool's display path as plain text inside a row.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import components.COPY_BUTTON_SIZE

internal class DisplayPathText(private val tool: ApplicationManagerModelLocalEntryModel) {
    @Composable
    operator fun RowScope.invoke() {
        // Keeps the text at least COPY_BUTTON_SIZE tall, the same size constant the copy-button
        // components use.
        Text(tool.displayPath, modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE))
    }
}

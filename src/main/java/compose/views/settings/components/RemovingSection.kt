/*
 * Composable row for an animated visibility block that offers a link to remove previous versions
 * next to the disk space they occupy. Clicking only sets dialogState to true. Closing the dialog
 * and the removal itself are left to other code that holds the same state.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.humanFileSize
import compose.components.LinkButton
import compose.components.decorations.SecondaryText
import jewel.unit
import name.kropp.kotlinx.gettext.I18n

internal class RemovingSection(
    private val i18n: I18n,
    private val dialogState: MutableState<Boolean>,
    private val diskUsage: State<DiskUsage>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            LinkButton(
                text = i18n.tr("Remove the previous versions…"),
                onClick = remember(dialogState) { { dialogState.value = true } }
            )
            Spacer(Modifier.width(0.75.unit))
            // Reading diskUsage.value during composition subscribes this row, so the size text
            // recomposes whenever the disk usage state changes.
            SecondaryText(humanFileSize(diskUsage.value.oldBuildsBytes, 1))
        }
    }
}

/*
 * Renders the section for removing old tool versions, but only while the observed disk usage
 * reports old build bytes. Two remembered flags drive it: one shows the confirmation dialog and
 * the other marks a removal in progress. Confirming hands both flags to ConfirmRemoveOldVersions,
 * and two fading panes swap between a loader and the section that leads to the dialog.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.DiskUsage

import compose.components.Dialog
import compose.components.decorations.FastFadeInOut

import jewel.unit

import name.kropp.kotlinx.gettext.I18n

internal class RemoveOldBuildsContent(
    private val diskUsage: State<DiskUsage>,
    private val i18n: I18n,
    private val applicationManager: ApplicationManager
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // A zero byte count hides everything, including an open dialog, because the remembered
        // flags exist only inside this branch.
        if (diskUsage.value.oldBuildsBytes > 0) {
            val removing = remember { mutableStateOf(false) }
            val dialogVisible = remember { mutableStateOf(false) }
            // The same dialogVisible state object goes to RemovingSection and to both dialog
            // callbacks.
            if (dialogVisible.value) {
                Dialog(
                    text = i18n.tr("Are you sure you want to remove the previous versions of tools?"),
                    primaryButton = i18n.tr("Remove"),
                    onPrimaryAction = ConfirmRemoveOldVersions(
                        applicationManager,
                        dialogVisible,
                        removing
                    ),
                    title = i18n.tr("Confirm Removal"),
                    dismissButton = i18n.tr("Cancel"),
                    onDismissAction = remember(dialogVisible) { DismissDialog(dialogVisible) },
                )
            }
            // Both panes share one Box. Because they take opposite values of the removing flag,
            // one fades in while the other fades out, and the minimum height keeps the row from
            // collapsing during the swap.
            Box(modifier = Modifier.heightIn(min = 3.unit), Alignment.CenterStart) {
                FastFadeInOut(removing.value, content = { RemovingLoader(i18n)(this) })
                FastFadeInOut(!removing.value, content = { RemovingSection(
                    i18n,
                    dialogVisible,
                    diskUsage
                )(this) })
            }
        }
    }
}

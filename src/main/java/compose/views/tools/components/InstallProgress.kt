/*
 * Shows a one-row install status: the current title of an ActionProgress beside a loader, plus a
 * Cancel link that fades in while the action can still be canceled.
 */
package compose.views.tools.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.decorations.FastFadeInOut
import compose.components.LinkButton
import compose.components.Loader
import jewel.unit

@Composable
fun InstallProgress(progress: ActionProgress) {
    val i18n = LocalI18n.current
    // Collecting the state flow as Compose state redraws this row whenever progress emits, so the
    // title and cancel visibility track it.
    val progressState = progress.state.collectAsState()
    Row(
        modifier = Modifier.heightIn(min = 3.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Loader {
            val txt = progressState.value.title
            Text(txt)
            // The link shows only while the action is cancelable and not yet canceled; either flag
            // changing fades it out.
            FastFadeInOut(progressState.value.isCancelable && !progress.state.value.isCanceled) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Spacer(Modifier.width(2.5.unit))
                    LinkButton(i18n.tr("Cancel"), { progress.cancel() })
                }
            }
        }
    }
}

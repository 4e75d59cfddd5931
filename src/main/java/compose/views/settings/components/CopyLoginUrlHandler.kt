/*
 * Handles a tap on the troubleshooting text. When copyButtonHovered places the tap on the copy
 * button, using the last recorded text layout, it restarts the login and copies the new login URL
 * to the clipboard.
 */
package compose.views.settings.components

import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import components.CopyToClipboardScope

internal class CopyLoginUrlHandler(
    private val troubleshootText: AnnotatedString,
    private val jba: JetBrainsAccountProvider,
    private val copyToClipboardScope: CopyToClipboardScope,
    private val layoutResultState: androidx.compose.runtime.MutableState<androidx.compose.ui.text.TextLayoutResult?>
) : (androidx.compose.ui.geometry.Offset) -> Unit {

    override fun invoke(position: androidx.compose.ui.geometry.Offset) {
        if (copyButtonHovered(layoutResultState.value, troubleshootText, position)) {
            // The pending login is cancelled before initiateLogin, so the copied URL comes from
            // the new attempt.
            jba.cancelLogin()
            val url = jba.initiateLogin(true)
            copyToClipboardScope.copy(url)
        }
    }
}

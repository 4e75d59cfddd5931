package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.accounts.getJba
import com.jetbrains.toolbox.demo.localAccountManager
import com.jetbrains.toolbox.demo.localI18n
import compose.components.TaggedText
import compose.components.decorations.SecondaryText
import compose.components.form.ContextHelp
import compose.navigation.Hotkey
import jewel.icons.Icon
import jewel.icons.icon.warning
import jewel.unit
import unnamed.WARNING_TEXT_COLOR

@Composable
fun RowScope.MenuItemWithHotkey(text: String, hotkey: Hotkey) {
    // weight(1f) gives the label all leftover width, which pushes the hotkey to the row's end.
    // Baseline alignment keeps the two texts level even when their styles differ.
    Text(text, Modifier.alignByBaseline().weight(1f))
    Spacer(Modifier.width(2.unit))
    SecondaryText(hotkey.toString(), Modifier.alignByBaseline())
}

@Composable
private fun AuthenticationWarning(
    expanded: Boolean,
    onOpenRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    iconTint: Color = WARNING_TEXT_COLOR.current(),
    tooltip: @Composable () -> Unit
) {
    val i18n = localI18n.current
    ContextHelp(
        expanded, onOpenRequest, onDismissRequest, tooltip,
        textStyle = LocalTextStyle.current,
    ) {
        jewel.Icon(
            Icon.warning,
            i18n.tr("Authentication warning"),
            2.25.unit,
            3.unit,
            tint = iconTint,
        )
    }
}

@Composable
private fun JbaAuthenticationWarning(iconTint: Color = WARNING_TEXT_COLOR.current()) {
    // The account is read once per composition; the link click calls login on that same account.
    val accountManager = localAccountManager.current
    val jba = accountManager.getJba()
    val i18n = localI18n.current
    // Kept across recompositions so the tooltip's open state survives redraws; it starts closed.
    var showTooltip by remember { mutableStateOf(false) }
    AuthenticationWarning(
        expanded = showTooltip,
        onOpenRequest = { showTooltip = true },
        onDismissRequest = { showTooltip = false },
        iconTint = iconTint, tooltip = {
            TaggedText(
                text = i18n.tr("Your session has expired.\nPlease [url]log in[/url] again."),
                onHrefClick = {
                    showTooltip = false
                    jba.login()
                },
            )
        },
    )
}

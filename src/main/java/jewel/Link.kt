/*
 * Renders a clickable text link that runs an optional callback and opens an optional URL through
 * the OS integration taken from a composition local. Link picks one colour from its enabled, hover
 * and base states, then hands that colour and an alpha to its leading icon, text and trailing icon
 * through content locals. ExternalLinkIcon sizes itself from the current text style, so it scales
 * with the surrounding text.
 */
package jewel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration

import compose.jewel.cursor

import jewel.icons.Icon as JewelIcon
import jewel.icons.icon.ExternalLink

/**
 * A click first invokes onClick and then opens url, and either one may be null. When enabled is
 * false, clickable ignores clicks and the colour falls back to onSurface.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Link(
    text: String,
    modifier: Modifier = Modifier,
    url: String? = null,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    leadingIconSize: Dp? = null,
    leadingIconModifier: Modifier = Modifier,
    external: Boolean = false,
    color: Color = MaterialTheme.colors.secondary,
    hoverColor: Color? = null
) {
    // Supplies openUrl for the click handler, so a url only opens where this local is provided.
    val uriHandler = LocalOsIntegration.current
    val interactionSource = remember { MutableInteractionSource() }
    // Only changes while the pointer filter below is attached, so it stays false when the link is
    // disabled or has no hoverColor.
    var hovered by remember { mutableStateOf(false) }
    Row(modifier
        .clickable(
            interactionSource,
            indication = NoIndication,
            enabled = enabled,
            role = Role.Button
        ) {
            onClick?.invoke()
            url?.also(uriHandler::openUrl)
        }
        .cursor(PointerIcon.Hand, enabled)
        .let {
            // Both handlers return false, which leaves the move events unconsumed for other
            // handlers.
            if (enabled && hoverColor != null) it.pointerMoveFilter(
                onEnter = { hovered = true; false },
                onExit = { hovered = false; false }
            ) else it
        }, Arrangement.Start, Alignment.CenterVertically) {
        // The disabled check comes first, so a disabled link never shows hoverColor even while
        // hovered.
        val finalColor = when {
            enabled.not() -> MaterialTheme.colors.onSurface
            hovered && hoverColor != null -> hoverColor
            else -> color
        }
        // An enabled link keeps the alpha of its chosen colour, while a disabled one uses
        // ContentAlpha.disabled.
        CompositionLocalProvider(
            LocalContentAlpha provides if (enabled) finalColor.alpha else ContentAlpha.disabled,
            LocalContentColor provides finalColor
        ) {
            if (leadingIcon != null) {
                // Without an explicit size, the icon reuses the font size number as dp, so 14.sp
                // text gives a 14.dp icon.
                val size = leadingIconSize?.value ?: LocalTextStyle.current.fontSize.value
                Icon(leadingIcon, null, leadingIconModifier.size(size.dp))
                Spacer(Modifier.width(1.unit))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text)
                if (external) {
                    Spacer(Modifier.width(0.25.unit))
                    ExternalLinkIcon()
                }
            }
        }
    }
}

/**
 * The default description is translated, and the 1.dp top padding plus font-sized dimensions line
 * the icon up with adjacent text.
 */
@Composable
fun ExternalLinkIcon(modifier: Modifier = Modifier, description: String? = LocalI18n.current.tr("Opens in browser")) =
    Icon(
        JewelIcon.ExternalLink, description, modifier.padding(top = 1.dp).size(LocalTextStyle.current.fontSize.value.dp)
    )

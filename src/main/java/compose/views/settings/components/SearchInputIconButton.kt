/*
 * Composable search icon button whose click starts a search with filtering on, tagged as user
 * input, and labelled with the translated "Search" text.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

import jewel.IconButton
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Search

import name.kropp.kotlinx.gettext.I18n

internal class SearchInputIconButton(
    private val i18n: I18n,
    private val activate: (filter: Boolean, UIGenerator) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            Icon.Search,
            2.unit,
            3.unit,
            i18n.tr("Search"),
            remember(activate) { { activate(true, UIGenerator.USER_INPUT) } }
        )
    }

}

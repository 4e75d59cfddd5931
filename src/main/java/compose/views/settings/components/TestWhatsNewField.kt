/*
 * Settings row with a link button that navigates to the test What's new screen. The Navigator
 * passed in at construction handles the move, and the button text comes through i18n.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.LinkButton
import compose.navigation.Navigator
import name.kropp.kotlinx.gettext.I18n
import navigation.Screen

internal class TestWhatsNewField(
    private val i18n: I18n,
    private val navigator: Navigator
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Each click builds a new Screen.TestWhatsNew instance and hands it to the navigator.
        LinkButton(text = i18n.tr("Test What's new…"), onClick = {
            navigator.navigate(
                Screen.TestWhatsNew()
            )
        })
    }
}

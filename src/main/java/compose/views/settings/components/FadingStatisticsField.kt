/*
 * Composable slot for a vertical zebra layout that shows a block only while statistics collection
 * is off in the self settings, expanding and fading it in and shrinking and fading it out.
 */
package compose.views.settings.components

import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.datamodel.SelfSettings
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.fastTween
import compose.components.layout.VerticalZebraScope

private class FadingStatisticsField(
    private val settingsDelegate: State<SelfSettings>
) : @Composable (VerticalZebraScope) -> Unit {
    @Composable
    override fun invoke(zebraScope: VerticalZebraScope) {
        // Reading settingsDelegate.value here subscribes this composition to the State, so
        // flipping statistics.enabled recomposes and runs the matching enter or exit animation.
        FastFadeInOut(!settingsDelegate.value.statistics.enabled,
            enter = expandVertically(animationSpec = fastTween()) + fadeIn(animationSpec = fastTween()),
            exit = shrinkVertically(animationSpec = fastTween()) + fadeOut(animationSpec = fastTween()),
            content = {
            })
    }
}

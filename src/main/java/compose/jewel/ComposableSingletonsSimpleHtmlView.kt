/*
 * Holds two composable lambdas for a link's external icon, one normal and one hovered; both render
 * the same ExternalIconContent, so hovering does not change the icon.
 */
package compose.jewel

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming", "ClassName")
object ComposableSingletonsSimpleHtmlView {
    internal val externalLinkIcon: @Composable () -> Unit =
        @Composable {
            ExternalIconContent()
        }
    internal val hoveredExternalLinkIcon: @Composable () -> Unit =
        @Composable {
            ExternalIconContent()
        }
}

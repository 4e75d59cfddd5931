/*
 * Renders a tag's content as plain text in the secondary text color.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import unnamed.SECONDARY_TEXT_COLOR

internal class PreformattedTag(override val id: String, val content: String) : Tag {

    override val name: TagName get() = TagName.Preformatted

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        with(builder) {
            // The push and pop wrap only this content, so later appends to the shared builder keep
            // their own style; isHovered does not change the output.
            pushStyle(
                SpanStyle(
                    color = SECONDARY_TEXT_COLOR.current,
                )
            )
            append(content)
            pop()
        }
    }
}

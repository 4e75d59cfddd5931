/*
 * A tag whose annotation inserts an inline-content placeholder keyed by its content string, not
 * visible text, and ignores the hover state.
 */
package compose.components

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

internal class IconTag(
    override val id: String,
    val content: String,
) : Tag {

    override val name = TagName.Icon

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        builder.appendInlineContent(content)
    }
}

/*
 * Tag that appends its content to an annotated string in bold, ignoring the hover flag.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight

internal class BoldTag(override val id: String, val content: String) : Tag {
    override val name = TagName.Bold

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        // The pushed style covers only the text appended before the matching pop, so text added to
        // the builder afterwards is not bold.
        builder.pushStyle(
            SpanStyle(
                fontWeight = FontWeight.Bold
            )
        )
        builder.append(content)
        builder.pop()
    }
}

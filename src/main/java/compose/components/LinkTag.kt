/*
 * Turns a URL tag into annotated text: it marks the span with a "url" annotation, colors it by
 * hover state, and adds an inline external-link icon when requested.
 */
package compose.components

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import unnamed.LINK_HOVER_COLOR

internal class LinkTag(
  override val id: String,
  val content: String,
  val external: Boolean
) : Tag {

  override val name: TagName
    get() = TagName.Url

  @Composable override fun annotate(
    builder: AnnotatedString.Builder,
    isHovered: Boolean
  ) {
    val contentParts = content.split('|')
    val url = contentParts[0]
    // For content "a|b" the URL is "a" and the shown text is "b"; plain "a" shows the URL itself.
    val text = if (contentParts.size > 1) contentParts[1] else url

    builder.pushStringAnnotation("url", url)
    val color = if (isHovered) LINK_HOVER_COLOR.current
    else MaterialTheme.colors.secondary
    builder.pushStyle(SpanStyle(color = color))
    builder.append(text)
    if (external) {
      builder.append('\u00A0') // Avoid wrapping this icon on a separate line.
      builder.appendInlineContent(if (isHovered) "external-link-hovered" else "external-link")
    }
    // Pops the style, then the annotation, in reverse push order, so later text stays unaffected.
    builder.pop()
    builder.pop()
  }

  companion object
}

package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString

/**
 * The tags TaggedText understands, by the name written between the brackets: `[b]`, `[icon]`,
 * `[url]` (a link opened outside, marked with the external-link icon), `[link]` (a link handled
 * by the app itself) and `[pre]`. Plain text between tags is [Text].
 */
enum class TagName(val rawName: String) {
    Text(""),
    Bold("b"),
    Icon("icon"),
    Url("url"),
    Link("link"),
    Preformatted("pre"),
}

/**
 * One piece of a tagged text; [id] tells pieces apart for hover highlighting.
 */
interface Tag {
    /**
     * Written into the "tagId" annotation, so two pieces with the same id highlight together.
     */
    val id: String
    val name: TagName

    @Composable
    fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean)

    companion object {
        /**
         * Builds the tag written as `[rawName]content[/rawName]`; an unknown name keeps its
         * content as plain text.
         */
        fun fromRawName(rawName: String, id: String, content: String): Tag = when (rawName) {
            TagName.Bold.rawName -> BoldTag(id, content)
            TagName.Icon.rawName -> IconTag(id, content)
            // Url and Link build the same LinkTag class and differ only in [external].
            TagName.Url.rawName -> LinkTag(id, content, external = true)
            TagName.Link.rawName -> LinkTag(id, content, external = false)
            TagName.Preformatted.rawName -> PreformattedTag(id, content)
            else -> TextTag(id, content)
        }
    }
}

/**
 * Plain text between tags.
 */
internal class TextTag(override val id: String, val content: String) : Tag {
    override val name = TagName.Text

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        // Appended unchanged; [isHovered] has no effect on plain text.
        builder.append(content)
    }
}

/**
 * The tag's text with the "tagId" and "tagName" annotations over it, which TaggedText reads to
 * find the tag under the pointer.
 */
@Composable
fun Tag.toAnnotatedString(isHovered: Boolean): AnnotatedString = buildAnnotatedString {
    // tagId is pushed first and tagName second, so both annotations span exactly the text
    // [annotate] appends.
    pushStringAnnotation("tagId", id)
    pushStringAnnotation("tagName", name.rawName)
    annotate(this, isHovered)
    // The two pops match the two pushes; dropping one would leave an annotation open past this
    // tag's text.
    pop()
    pop()
}

/*
 * Renders a sample string of bracket-tagged markup through TaggedText in a column. Once the click
 * handler has put a non-empty value in the remembered state, a spacer and a line naming that URL
 * appear below the text.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import compose.components.TaggedText
import jewel.unit

/**
 * A `Column` that contains a `TaggedText`
 */
@Composable
fun RowScope.ColumnWithTaggedText() {
    // Remembered so the last clicked URL survives recomposition; it starts empty, which keeps the
    // message below hidden.
    val clickedUrl = remember { mutableStateOf("") }
    // The icon tag's name, question-mark, matches the key given in inlineIcons.
    val taggedString = "TAGGED TEXT: Regular Text 1 [b]Bold Text[/b] Regular Text 2 [pre]Preformatted Text[/pre] Regular Text 3 [url]https://example.org|Link 1[/url] Regular Text 4 [url]https://example.com|Link 2[/url] Regular Text 5 [icon]question-mark[/icon] Regular Text 6 [link]LInk Button 1[/link]"

    Column() {
        // Tagged text composable; clicked URLs are stored in the remembered state
        TaggedText(
            text = taggedString,
            onLinkClick = remember(clickedUrl) { ClickedUrlHandler(clickedUrl) },
            inlineIcons = mapOf("question-mark" to @Composable { _: Modifier -> Text("ùåÜ") })
        )

        // If necessary, display the URL last clicked
        if (clickedUrl.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(1.unit))
            // Reading clickedUrl.value here means each new click recomposes this line with the new
            // URL.
            Text(text = "${clickedUrl.value} was clicked")
        }
    }
}

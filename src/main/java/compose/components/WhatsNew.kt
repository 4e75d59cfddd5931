/*
 * Shows a what's-new entry as its HTML body, using an empty string when there is none, then a
 * left-aligned link row if the entry has a link.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.WhatsNew
import compose.jewel.SimpleHtmlView
import jewel.unit

@Composable
fun WhatsNew(whatsNew: WhatsNew) {
    SimpleHtmlView(whatsNew.fullHtml.orEmpty())
    // The row is left out entirely when link is null.
    whatsNew.link?.let {
        Row(modifier = Modifier.padding(vertical = 1.unit), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Link(it.text, url = it.url)
        }
    }
}

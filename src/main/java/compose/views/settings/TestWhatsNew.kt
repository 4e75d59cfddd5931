package compose.views.settings

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.datamodel.WhatsNew
import com.jetbrains.toolbox.demo.LocalI18n
import components.layout.View
import java.io.File

/**
 * Shows whats_new.html from the working directory as the What's New screens show release notes, so
 * a page can be checked before it goes into a feed.
 */
@Composable
fun TestWhatsNew() {
    val i18n = LocalI18n.current
    // The path is made absolute, so the not-found message shows exactly where it looked.
    val file = File("whats_new.html").absoluteFile
    // The file is read once and remembered, so edits show only after the screen is reopened.
    val html = remember { file.takeIf { it.isFile }?.readText() }
    View {
        if (html == null) {
            Text(i18n.tr("{{file}} not found", "file" to file.path))
        } else {
            compose.components.WhatsNew(WhatsNew(fullHtml = html))
        }
    }
}

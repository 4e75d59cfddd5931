/*
 * Shows a centred confirmation screen for installing one remote feed item, with its icon, name,
 * version and download size. Install and Cancel buttons and the back hotkey all act through the
 * feedjet manager, which is taken from a composition local together with the translator. Install
 * starts installFeedjet as a coroutine in the manager's own scope. Back and Cancel both call
 * cancel.
 */
package compose.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.demo.LocalFeedjetManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.humanFileSize
import components.layout.DefaultViewContentPaddings
import compose.components.decorations.SecondaryText
import compose.jewel.HotkeyEffect
import compose.navigation.navigateBack
import jewel.Button
import jewel.ImageFromDataUrl
import jewel.Label
import jewel.unit
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image as SkiaImage
import org.tinylog.kotlin.Logger

@Composable
fun ProposeInstall(feedItem: RemoteFeedItem) {
    val feedjetManager = LocalFeedjetManager.current
    val i18n = LocalI18n.current

    // Pressing the back hotkey does the same as the Cancel button.
    HotkeyEffect(navigateBack) {
        feedjetManager.cancel()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(DefaultViewContentPaddings),
        verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only Fleet items use a bundled icon. Any failure, such as a missing resource hitting the
        // !! or undecodable bytes, is logged and gives null, so the icon falls back to the item's
        // iconUrl.
        val icon = if (feedItem.applicationType == "Fleet") {
            // For example, order 10000 loads Fleet.png and order 10001 loads Fleet-EAP.png.
            runCatching {
                // Quality orders up to 10000 use the regular icon, higher ones the EAP icon
                val path = "/fleet/${if (feedItem.quality.order <= 10_000) "Fleet" else "Fleet-EAP"}.png"
                // The leading slash is stripped because ClassLoader resource names are given
                // without one, and use closes the stream after the bytes are read.
                SkiaImage.makeFromEncoded(Thread.currentThread().contextClassLoader.getResourceAsStream(path.removePrefix("/"))!!.use {
                    it.readAllBytes()
                }).toComposeImageBitmap()
            }.onFailure {
                Logger.warn("Failed to parse bitmap image: ${it.message}")
            }.getOrNull()
        } else null

        if (icon != null) {
            Image(icon, "", Modifier.size(16.unit))
        } else {
            ImageFromDataUrl(feedItem.iconUrl, "", Modifier.size(16.unit))
        }

        Label(i18n.tr("Do you want to install {{tool}} {{version}}?", "tool" to feedItem.name, "version" to feedItem.version))

        SecondaryText(humanFileSize(feedItem.downloadSize))

        Button(
            i18n.tr("Install"),
            onClick = { feedjetManager.launch { feedjetManager.installFeedjet(feedItem) } },
            primary = true
        )

        Button(
            i18n.tr("Cancel"),
            onClick = { feedjetManager.cancel() }
        )
    }
}

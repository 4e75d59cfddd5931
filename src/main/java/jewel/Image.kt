/*
 * Renders an image carried in a data URL string inside Compose. The URL is parsed, SVG media is
 * loaded as a density-aware painter, and any other media type is decoded through Skia into a
 * bitmap. Each result is remembered across recompositions. Decode failures are logged and give
 * null, and every case that yields no image ends in an empty Spacer with the caller's modifier.
 */
package jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter

import com.jetbrains.toolbox.DataUrl

import java.io.ByteArrayInputStream

import org.jetbrains.skia.Image as SkiaImage
import org.tinylog.kotlin.Logger

@Composable
fun ImageFromDataUrl(dataUrl: String?, contentDescription: String, modifier: Modifier = Modifier, alpha: Float = 1.0f) {
    val dataURL = dataUrl?.let { DataUrl.fromString(it) }
    if (dataURL != null) {
        val data = dataURL.rawData()
        if (dataURL.mediaType == "image/svg+xml") {
            val density = LocalDensity.current
            // Keyed on the URL string's hash and on density, so a density change re-parses the
            // SVG; a failed parse is remembered as null until a key changes.
            val painter = remember(dataUrl.hashCode(), density) {
                try {
                    ByteArrayInputStream(data).use {
                        loadSvgPainter(it, density)
                    }
                } catch (t: Throwable) {
                    Logger.warn("Failed to parse SVG Image: ${t.message}")
                    null
                }
            }
            painter?.let {
                Image(
                    painter = it,
                    contentDescription = contentDescription,
                    modifier = modifier,
                    alpha = alpha,
                )

                // Returning here skips the Spacer fallback; a null painter falls through to it.
                return@ImageFromDataUrl
            }
        } else {
            // Keyed only on the URL hash, so a failed decode stays cached as null for the same
            // string.
            val image = remember(dataUrl.hashCode()) {
                try {
                    SkiaImage.makeFromEncoded(data).toComposeImageBitmap()
                } catch (t: Throwable) {
                    Logger.warn("Failed to parse bitmap image: ${t.message}")
                    null
                }
            }?.let {
                Image(
                    bitmap = it,
                    contentDescription = contentDescription,
                    modifier = modifier,
                    alpha = alpha,
                )

                return@ImageFromDataUrl
            }
        }
    }

    // Reached for a null URL, a null parse result or a failed decode, so the layout still gets an
    // element shaped by the modifier.
    Spacer(modifier)
}

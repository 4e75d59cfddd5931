/*
 * Renders an inline image at a given size. A URL ending in ".gif" is animated from its raw bytes
 * through GifAnimation, and any other URL shows the already decoded skia image as a static bitmap.
 */
package compose.jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

class InlineImageContent(
    private val url: String,
    private val density: Density,
    private val image: org.jetbrains.skia.Image,
    private val actualWidth: Dp,
    private val actualHeight: Dp,
    private val data: ByteArray,
) {
    @Composable
    operator fun invoke(alt: String) {
        if (url.endsWith(".gif")) {
            // These are the factors from decoded pixels to the target pixel size. For example,
            // 100dp at density 2 gives 200px, so a 100-pixel-wide image gets scaleW 2.
            val scaleW  = with(density) { actualWidth.toPx() }  / image.width
            val scaleH  = with(density) { actualHeight.toPx() } / image.height
            GifAnimation(
                Codec.makeFromData(Data.makeFromBytes(data)),
                scaleW,
                scaleH,
                Modifier.size(actualWidth, actualHeight),
            )
        } else {
            // Unlike the GIF branch, no size modifier is passed here.
            Image(image.toComposeImageBitmap(), alt)
        }
    }
}

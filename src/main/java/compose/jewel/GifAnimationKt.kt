/*
 * Shows a GIF codec as an animated canvas. A remembered GifAnimation is advanced once per display
 * frame by a looping effect, and the canvas scales and draws its current frame.
 */
@file:JvmName("GifAnimationKt")

package compose.jewel

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import org.jetbrains.skia.Codec

@Composable
fun GifAnimation(
    codec: Codec,
    scaleX: Float,
    scaleY: Float,
    modifier: Modifier = Modifier
) {
    // Keyed on codec, so a new codec gets fresh timing state.
    val animation = remember(codec) { GifAnimation(codec) }

    LaunchedEffect(animation) {
        // Suspends until each frame and loops until the effect leaves composition or its key
        // changes.
        while (true) withFrameNanos { animation.update(it) }
    }

    Canvas(modifier) {
        // Scaling about Offset.Zero keeps the image anchored at the top-left corner.
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            animation.draw(drawContext.canvas.nativeCanvas)
        }
    }
}

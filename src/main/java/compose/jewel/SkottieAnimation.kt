/*
 * Plays a Skottie animation on a Canvas. A frame-clock effect writes the elapsed time into a
 * state, and the Canvas seeks the animation to that time and redraws it. The time is measured from
 * the first frame of each cycle, and the animation either restarts at the end or stops on its last
 * frame.
 */
package compose.jewel

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import org.jetbrains.skia.skottie.Animation

@Composable
public fun SkottieAnimation(
    animation: Animation,
    loop: Boolean = true,
    scale: Float = 1.0f,
    modifier: Modifier = Modifier,
) {
    // Keyed on animation, so a new animation starts again from time zero.
    var frameTimeInSeconds by remember(animation) { mutableStateOf(0f) }

    Canvas(modifier) {
        withTransform({
            // Scaling about the top-left corner keeps the origin fixed.
            scale(scale, scale, pivot = Offset.Zero)
        }) {
            animation.seekFrameTime(frameTimeInSeconds).render(drawContext.canvas.nativeCanvas)
        }
    }

    LaunchedEffect(animation) {
        // Long.MIN_VALUE marks that the next frame starts a new cycle.
        var lastFrameNanos = Long.MIN_VALUE
        out@ while (true) {
            val stopAnimation = withFrameNanos { nanos ->
                if (lastFrameNanos == Long.MIN_VALUE) {
                    lastFrameNanos = nanos
                }
                val nextFrameTimeInSeconds = (nanos - lastFrameNanos).toFloat() / 1_000_000_000L
                // Past the end, the time is clamped to the duration and the start is reset, so the
                // next frame restarts at 0. For example, with a duration of 2 and a start at 5e9
                // ns, a frame at 7.1e9 ns gives 2.1, which is shown as 2.
                frameTimeInSeconds = if (nextFrameTimeInSeconds >= animation.duration) {
                    lastFrameNanos = Long.MIN_VALUE
                    animation.duration
                } else {
                    nextFrameTimeInSeconds
                }

                // The effect is keyed only on animation, so it keeps the loop value it had at
                // launch.
                frameTimeInSeconds == animation.duration && loop.not()
            }
            if (stopAnimation) break@out
        }
    }
}

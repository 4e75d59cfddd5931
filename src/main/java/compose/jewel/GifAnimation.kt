/*
 * Plays a GIF from a Skia codec. Update turns a frame clock timestamp into the current frame
 * index, held in Compose state. Draw decodes that frame into one reused bitmap and paints it.
 * Playback time loops over the summed frame durations.
 */
package compose.jewel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Image

internal class GifAnimation(private val codec: Codec) {
    private val bitmap: Bitmap = Bitmap().also { it.allocPixels(codec.imageInfo) }
    /**
     * Frame durations are read in milliseconds, and multiplying by 1,000,000 converts them to
     * nanoseconds to match the clock passed to update.
     */
    private val durations: List<Long> = codec.framesInfo.map { 1_000_000L * it.duration }
    private val totalDuration = durations.sum()
    /**
     * -1 means no timestamp has been seen yet, so the first update call becomes the playback
     * origin.
     */
    private var startTime: Long = -1L
    private var lastFrame = 0
    private var lastDuration = 0L

    internal var frame by mutableStateOf(0)

    fun update(nanoTime: Long) {
        if (startTime == -1L) startTime = nanoTime
        // Elapsed time wraps modulo the total. With frames of 100 and 200 ms, 450 ms elapsed maps
        // to 150 ms, which falls in frame 1. A zero total pins frame 0 and avoids a modulo by
        // zero.
        frame = if (totalDuration == 0L) 0 else getFrameOf((nanoTime - startTime) % totalDuration)
    }

    /**
     * The scan resumes at the cached frame and its running start time. It returns the frame
     * whose span contains time.
     */
    private fun getFrameOf(time: Long): Int {
        // If time falls before the cached frame's start, as after a loop wraps, the scan restarts
        // from frame 0.
        if (time < lastDuration) {
            lastFrame = 0
            lastDuration = 0L
        }
        var nd = lastDuration

        for (nf in lastFrame..durations.lastIndex) {
            if (nd + durations[nf] > time) {
                lastFrame = nf
                lastDuration = nd
                return nf
            }
            nd += durations[nf]
        }

        // Reached only when time lies past every span; the cache resets and frame 0 is returned.
        lastFrame = 0
        lastDuration = 0L
        return lastFrame
    }

    fun draw(canvas: org.jetbrains.skia.Canvas) {
        // Reading frame inside the draw call lets each change to it trigger a redraw.
        codec.readPixels(bitmap, frame)
        canvas.drawImage(Image.makeFromBitmap(bitmap), 0f, 0f)
    }
}

package org.freedesktop

import java.io.IOException
import java.io.InputStream

/**
 * Reads tray icons kept as raw ARGB32 pixels (network byte order, row after row).
 */
object IconLoader {
    /**
     * Reads exactly 4 bytes a pixel, e.g. 1936 bytes for 22x22; fewer throws IOException, and
     * bytes after them are left in the stream.
     */
    fun loadPixmap(width: Int, height: Int, stream: InputStream): IStatusNotifierItem.Pixmap {
        val pixels = stream.readNBytes(width * height * 4)
        if (pixels.size != width * height * 4) {
            throw IOException("A ${width}x$height icon needs ${width * height * 4} bytes, got ${pixels.size}")
        }
        return IStatusNotifierItem.Pixmap(width, height, pixels)
    }
}

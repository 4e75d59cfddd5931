package components.layout

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter

/**
 * Moves [window] with the mouse from a press until the release, by the distance the pointer went.
 */
internal class DragHandler(private val window: Window) {
    private var windowStart = Point()
    private var pointerStart = Point()

    private val dragListener = object : MouseMotionAdapter() {
        override fun mouseDragged(event: MouseEvent) {
            val pointer = MouseInfo.getPointerInfo()?.location ?: return
            // The window moves by the pointer's offset from the press. Example: window at (100,
            // 50), press at (300, 200) and pointer now at (310, 195) put the window at (110, 45).
            window.setLocation(windowStart.x + pointer.x - pointerStart.x, windowStart.y + pointer.y - pointerStart.y)
        }
    }

    private val releaseListener = object : MouseAdapter() {
        override fun mouseReleased(event: MouseEvent) {
            // Both listeners remove themselves on release, so each press adds them only once.
            window.removeMouseMotionListener(dragListener)
            window.removeMouseListener(this)
        }
    }

    fun register() {
        windowStart = window.location
        // Without pointer info nothing is registered, and that press doesn't move the window.
        pointerStart = MouseInfo.getPointerInfo()?.location ?: return
        window.addMouseListener(releaseListener)
        window.addMouseMotionListener(dragListener)
    }
}

/** Waits for a press in the area and lets [handler] move the window until the release. */
internal suspend fun PointerInputScope.windowDraggableAreaGesture(handler: DragHandler) {
    awaitPointerEventScope {
        awaitFirstDown()
        handler.register()
    }
}

/*
 * Gives one API over a Compose desktop top-level window and a Compose dialog, so callers can set
 * the title, icon, size, position, close behaviour and content of either without branching on its
 * kind. Each value class wraps a single window and passes every call straight to it. A wrapper
 * built without an argument creates a new window.
 */
package compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.window.WindowScope
import java.awt.Image
import java.awt.Window
import org.jetbrains.skiko.GraphicsApi

/**
 * Being sealed, only Frame and Dialog can implement it, so a `when` over it can be exhaustive.
 */
sealed interface ComposeBaseWindow {

    val window: Window

    val windowHandle: Long

    val renderApi: GraphicsApi

    fun setTitle(title: String)

    fun setIconImage(image: Image?)

    fun setResizable(value: Boolean)

    fun setUndecorated(value: Boolean)

    fun setSize(width: Int, height: Int)

    fun setLocation(x: Int, y: Int)

    /**
     * The id is passed on unchecked, so it must be a value the underlying Swing window accepts.
     */
    fun setDefaultCloseOperation(id: Int)

    /**
     * The preview handler sees key events before the content does, and onKeyEvent sees them after;
     * returning true consumes the event.
     */
    fun setContent(
        onPreviewKeyEvent: (KeyEvent) -> Boolean,
        onKeyEvent: (KeyEvent) -> Boolean,
        content: @Composable WindowScope.() -> Unit
    )

    /**
     * As an inline value class it holds only the window reference, though it is boxed wherever it
     * is used through the interface type.
     */
    @JvmInline
    value class Frame(override val window: ComposeWindow = ComposeWindow()) : ComposeBaseWindow {

        override val windowHandle get() = window.windowHandle

        // The opt-in is needed because renderApi is marked experimental.
        @OptIn(ExperimentalComposeUiApi::class)
        override val renderApi get() = window.renderApi

        override fun setTitle(title: String) {
            window.title = title
        }

        override fun setIconImage(image: Image?) {
            window.iconImage = image
        }

        override fun setResizable(value: Boolean) {
            window.isResizable = value
        }

        override fun setUndecorated(value: Boolean) {
            window.isUndecorated = value
        }

        override fun setSize(width: Int, height: Int) {
            window.setSize(width, height)
        }

        override fun setLocation(x: Int, y: Int) {
            window.setLocation(x, y)
        }

        override fun setDefaultCloseOperation(id: Int) {
            window.defaultCloseOperation = id
        }

        @OptIn(ExperimentalComposeUiApi::class)
        override fun setContent(
            onPreviewKeyEvent: (KeyEvent) -> Boolean,
            onKeyEvent: (KeyEvent) -> Boolean,
            content: @Composable WindowScope.() -> Unit
        ) {
            window.setContent(onPreviewKeyEvent, onKeyEvent, content)
        }
    }

    /**
     * Mirrors Frame member for member, except for how the icon is set.
     */
    @JvmInline
    value class Dialog(override val window: ComposeDialog = ComposeDialog()) : ComposeBaseWindow {

        override val windowHandle get() = window.windowHandle

        @OptIn(ExperimentalComposeUiApi::class)
        override val renderApi get() = window.renderApi

        override fun setTitle(title: String) {
            window.title = title
        }

        override fun setIconImage(image: Image?) {
            // AWT's Window has setIconImage but no getIconImage, so the Kotlin property form used
            // in Frame is not available here.
            window.setIconImage(image)
        }

        override fun setResizable(value: Boolean) {
            window.isResizable = value
        }

        override fun setUndecorated(value: Boolean) {
            window.isUndecorated = value
        }

        override fun setSize(width: Int, height: Int) {
            window.setSize(width, height)
        }

        override fun setLocation(x: Int, y: Int) {
            window.setLocation(x, y)
        }

        override fun setDefaultCloseOperation(id: Int) {
            window.defaultCloseOperation = id
        }

        @OptIn(ExperimentalComposeUiApi::class)
        override fun setContent(
            onPreviewKeyEvent: (KeyEvent) -> Boolean,
            onKeyEvent: (KeyEvent) -> Boolean,
            content: @Composable WindowScope.() -> Unit
        ) {
            window.setContent(onPreviewKeyEvent, onKeyEvent, content)
        }
    }
}

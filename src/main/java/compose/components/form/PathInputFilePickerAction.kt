/*
 * Opens a platform-specific folder chooser and reports a newly chosen folder through setNewPath.
 * Linux uses a Swing JFileChooser limited to directories, Windows calls a native folder selector
 * with the window handle, and macOS uses the window's file dialog with a hint for directories.
 * Each branch calls setNewPath only when the chosen path differs from pathState's current text, so
 * picking the folder already shown changes nothing. On any other OS nothing happens.
 */
package compose.components.form

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.desktop.JBRFileDialog
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef

import compose.ApplicationWindow

import java.awt.Component
import java.io.File

import javax.swing.JFileChooser
import javax.swing.UIManager

import org.tinylog.kotlin.Logger

internal fun pathInputFilePickerAction(
    window: ApplicationWindow,
    setNewPath: (String) -> Unit,
    path: String,
    pathState: MutableState<TextFieldValue>
) {
    when {
        OS.isLinux -> {
            // Use the system look and feel for the file chooser
            try {
                // A failure here is only logged, and the chooser still opens with whatever look
                // and feel is already set.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
            } catch (ex: Throwable) {
                Logger.debug(ex)
            }

            val fileChooser = JFileChooser().apply {
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                currentDirectory = File(path)
            }

            // The dialog is modal; cancelling or an error leaves the path unchanged.
            if (fileChooser.showOpenDialog(window.window as Component) == JFileChooser.APPROVE_OPTION) {
                if (pathState.value.text != fileChooser.selectedFile.absolutePath) {
                    setNewPath(fileChooser.selectedFile.absolutePath)
                }
            }
        }

        OS.isWindows -> {
            val new =
                NativeInteropWin32.selectFolder(WinDef.HWND(Pointer.createConstant(window.handle)), WString(pathState.value.text))
                    .toString()
            if (new != pathState.value.text) {
                setNewPath(new)
            }
        }

        OS.isMac -> {
            window.createFileDialog().apply {
                file = path
                JBRFileDialog.get(this)?.apply {
                    // allow choosing directories
                    hints = hints or 2
                }
                this.isVisible = true
            }.let {
                // A null file means the dialog was closed without a choice.
                if (it.file != null) {
                    var new = File(it.directory, it.file)
                    if (!new.isDirectory) {
                        // not a directory, use the one containing it
                        new = new.parentFile
                    }

                    val newPath = new.absolutePath
                    if (newPath != pathState.value.text) {
                        setNewPath(newPath)
                    }
                }
            }
        }
    }
}

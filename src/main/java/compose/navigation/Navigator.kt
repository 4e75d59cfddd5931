package compose.navigation

import androidx.compose.runtime.State
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.flow.StateFlow
import navigation.Screen

/**
 * Moves between the screens of the window and remembers the tab of the main screen.
 */
interface Navigator {
    /** The screen shown now. */
    val current: StateFlow<Screen>

    /** The screen that [back] returns to, null on the first screen. */
    val previousScreen: State<Screen?>

    /** The tab the main screen shows. */
    val mainPageTab: Tab

    /** Shows [destination]; with [replace] it takes the place of the current screen instead of going on top of it. */
    fun navigate(destination: Screen, replace: Boolean = false, generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

    /** Returns to the previous screen; a screen that does not allow navigation is left only when [force] is set. */
    fun back(force: Boolean = false, generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

    /**
     * Takes no force or generator argument, unlike navigate and back.
     */
    fun changeTab(tab: Tab)
}

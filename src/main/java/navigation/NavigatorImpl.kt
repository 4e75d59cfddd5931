/*
 * Keeps a back stack of screens and republishes after every change: the top goes into a StateFlow
 * and the one below it into Compose state. navigate and back change the stack and publish while
 * holding its lock. They then log and call onNavigate outside the lock, passing the screen left,
 * the screen shown and the generator.
 */
package navigation

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.FusEnums
import compose.navigation.Navigator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/**
 * A back stack of screens starting with [startScreen]. [onNavigate] runs after every step.
 */
class NavigatorImpl(
    startScreen: Screen,
    private val onNavigate: (NavigationContext) -> Unit = {},
) : Navigator {
    // Never empty: it starts with the start screen, and back refuses to pop the last entry.
    private val stack = mutableListOf(startScreen)
    private val currentScreen = MutableStateFlow(startScreen)
    private val previous = mutableStateOf<Screen?>(null)

    override val current: StateFlow<Screen> get() = currentScreen

    override val previousScreen: State<Screen?> get() = previous

    override var mainPageTab: Tab by mutableStateOf(Tab.Tools)
        private set

    override fun navigate(destination: Screen, replace: Boolean, generator: FusEnums.UIGenerator) {
        val from = synchronized(stack) {
            val from = stack.last()
            // The same screen again (equal ids) takes the place of the shown one rather than stacking up.
            if (replace || from.id == destination.id) stack[stack.lastIndex] = destination else stack.add(destination)
            publish()
            from
        }
        Logger.info("Navigate from ${from.id} to ${destination.id}")
        onNavigate(NavigationContext(from, destination, generator))
    }

    override fun back(force: Boolean, generator: FusEnums.UIGenerator) {
        val (from, to) = synchronized(stack) {
            val from = stack.last()
            // Going back is refused when only one screen remains, or when the top screen disallows
            // navigation and force is false; the early return then skips both logging and
            // onNavigate.
            if (stack.size < 2 || (!from.allowNavigation && !force)) return
            stack.removeAt(stack.lastIndex)
            publish()
            from to stack.last()
        }
        Logger.info("Navigate back from ${from.id} to ${to.id}")
        onNavigate(NavigationContext(from, to, generator))
    }

    override fun changeTab(tab: Tab) {
        mainPageTab = tab
    }

    private fun publish() {
        currentScreen.value = stack.last()
        // With one screen the index is -1, so getOrNull yields null and there is no previous
        // screen.
        previous.value = stack.getOrNull(stack.lastIndex - 1)
    }
}

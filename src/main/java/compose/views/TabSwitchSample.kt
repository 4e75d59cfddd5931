/*
 * Builds five titled tabs, two of them with badges, each pointing at content from
 * ComposableSingletonsKitchenSink, and shows them in a TabSwitch. The selected index is remembered
 * state starting at 0. The onSwitch callback stores the chosen index and ignores its second
 * argument, so the switch recomposes with that tab selected. The callback is remembered against
 * the state, so it stays the same instance across recompositions.
 */
@file:Suppress("unused")

package compose.views

import com.jetbrains.toolbox.fus.FusEnums
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl
import jewel.unit

/**
 * The items list is not wrapped in remember, so it is built again on every recomposition.
 */
internal object TabSwitchSample {
  /** [ComposableLambda] Composable lambda instance. */
  private val content: @Composable (RowScope.() -> Unit) = {
    val selectedIndexState = remember { mutableStateOf(0) }
    val items = listOf(
      TabSwitchItemTitleImpl(
        title = "Tab 1", 
        scrollable = false,
        content = ComposableSingletonsKitchenSink.tab1Content
      ), 
      TabSwitchItemTitleImpl(
        title = "Tab 2", 
        badge = "7", 
        scrollable = false,
        content = ComposableSingletonsKitchenSink.tab2Content
      ), 
      TabSwitchItemTitleImpl(
        title = "Tab 3", 
        scrollable = false,
        content = ComposableSingletonsKitchenSink.tab3Content
      ), 
      TabSwitchItemTitleImpl(
        title = "Tab 4", 
        scrollable = false,
        content = ComposableSingletonsKitchenSink.tab4Content
      ), 
      TabSwitchItemTitleImpl(
        title = "Tab 5", 
        badge = "2", 
        scrollable = false,
        content = ComposableSingletonsKitchenSink.tab5Content
      )
    )
    TabSwitch(
      items = items, 
      selectedTabIndex = selectedIndexState.value, 
      onSwitch = remember(selectedIndexState) { { index: Int, _: FusEnums.UIGenerator -> selectedIndexState.value = index } }
    )
  }

  val INSTANCE: @Composable (RowScope.() -> Unit)
    get() {
      return content
    }
}

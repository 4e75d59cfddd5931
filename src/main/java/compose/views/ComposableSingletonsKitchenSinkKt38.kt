@file:Suppress("unused")

package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl
import jewel.getUnit

/**
 * Holds one composable lambda built once, so every caller of INSTANCE gets the same object and
 * recomposition can skip it when unchanged.
 */
internal object ComposableSingletonsKitchenSinkKt38 {
  /** [ComposableLambda] Composable lambda instance. */
  private val lambda_0: @Composable (RowScope.() -> Unit) = {
    val selectedIndexState = remember { mutableStateOf(0) }
    val items = listOf(
      TabSwitchItemTitleImpl(
        id = "Tab 1", 
        disabled = false, 
        content = ComposableSingletonsKitchenSinkKt.lambda_38
      ), 
      TabSwitchItemTitleImpl(
        id = "Tab 2", 
        badgeValue = "7", 
        disabled = false, 
        content = ComposableSingletonsKitchenSinkKt.lambda_39
      ), 
      TabSwitchItemTitleImpl(
        id = "Tab 3", 
        disabled = false, 
        hidden = false, 
        content = ComposableSingletonsKitchenSinkKt.lambda_40
      ), 
      TabSwitchItemTitleImpl(
        id = "Tab 4", 
        disabled = false, 
        content = ComposableSingletonsKitchenSinkKt.lambda_41
      ), 
      TabSwitchItemTitleImpl(
        id = "Tab 5", 
        badgeValue = "2", 
        disabled = false, 
        hidden = false, 
        content = ComposableSingletonsKitchenSinkKt.lambda_42
      )
    )
    TabSwitch(
      items = items, 
      selectedIndex = selectedIndexState.value, 
      onSelectedIndexChange = remember(selectedIndexState) { ComposableSingletonsKitchenSinkKt3811(selectedIndexState) }, 
      minimumContentHeight = getUnit(0)
    )
  }

  /**
   * Returns the single stored lambda; no new instance is created per access.
   */
  val INSTANCE: @Composable (RowScope.() -> Unit)
    get() {
      // The selected tab index starts at 0 and lives in remembered state, so it survives
      // recomposition; the change handler is remembered per state object so TabSwitch receives a
      // stable callback.
      return lambda_0
    }
}

/*
 * Draws a row with a label, a ten-page WizardPager and two link buttons that move the selected
 * page back and forward. The selected index is kept in remembered state starting at 0, so each
 * click changes it and the pager recomposes with the new value.
 */
@file:Suppress("unused")

package compose.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.LinkButton
import compose.components.WizardPager
import jewel.Label
import jewel.unit

internal object GradualWizardPagerSample {
  /** [ComposableLambda] Composable lambda instance. */
  private val content: @Composable (RowScope.() -> Unit) = {
    val pageCount = 10
    val selectedIndexState = remember { mutableStateOf(0) }
    Row(
      verticalAlignment = Alignment.CenterVertically
    ) {
      Label(
        text = "Gradual:"
      )
      Spacer(Modifier.width(1.unit))
      WizardPager(
        selectedIndex = selectedIndexState.value, 
        count = pageCount
      )
      Spacer(Modifier.width(2.unit))
      LinkButton(
        text = "<", 
        onClick = remember(selectedIndexState) { {
          // Clamps at 0, so pressing "<" on the first page keeps the index at 0 instead of -1.
          selectedIndexState.value = (selectedIndexState.value.dec()).coerceAtLeast(minimumValue = 0)
        } }
      )
      Spacer(Modifier.width(1.unit))
      LinkButton(
        text = ">", 
        onClick = remember(selectedIndexState, pageCount) { {
          // Clamps at pageCount - 1, so with 10 pages the index stops at 9.
          selectedIndexState.value = (selectedIndexState.value.inc()).coerceAtMost(maximumValue = pageCount.dec())
        } }
      )
    }
  }

  val INSTANCE: @Composable (RowScope.() -> Unit)
    get() {
      return content
    }
}

package jewel

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode

/**
 * [Indication] which make no effect to interaction with component.
 */
object NoIndication: IndicationNodeFactory {
  /**
   * A node that draws nothing is returned for every interaction source, so pressed, hovered or
   * focused states never draw anything.
   */
  override fun create(interactionSource: InteractionSource): DelegatableNode {
    return object : Modifier.Node() {}
  }

  override fun equals(other: Any?) = other === this

  override fun hashCode() = -1
}

package jewel

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable

/**
 * [Indication] which make no effect to interaction with component.
 */
object NoIndication: Indication {
  /**
   * The same instance is returned for every interaction source, so pressed, hovered or focused
   * states never draw anything.
   */
  @Composable
  override fun rememberUpdatedInstance(interactionSource: InteractionSource): IndicationInstance {
    return NoIndicationInstance
  }
}

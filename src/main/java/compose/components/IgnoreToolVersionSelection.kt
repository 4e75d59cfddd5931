/*
 * Supplies a version-selection callback that ignores the chosen feed item and generator, so
 * selection has no effect.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

/**
 * Version selection handler that does nothing.
 */
object IgnoreToolVersionSelection : (RemoteFeedItem, UIGenerator) -> Unit {
    override fun invoke(item: RemoteFeedItem, generator: UIGenerator) {}
}

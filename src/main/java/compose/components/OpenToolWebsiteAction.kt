/*
 * Logs a website-open counter event when invoked, recording a mouse-driven open of the feed item's
 * tool and the type of the additional link.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.manager.StatisticsManager

class OpenToolWebsiteAction(
    private val statisticsManager: StatisticsManager,
    private val feedItem: ApplicationManagerModelRemoteFeedItem,
    private val additionalLink: ProductOverviewAdditionalLink
) : () -> Unit {
    override fun invoke() {
        // The body only logs this counter, and nothing here opens the link.
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
            action = UIAction.OPEN
            generator = UIGenerator.MOUSE
            tool = feedItem.applicationType
            linkType = additionalLink.type
        }
    }
}

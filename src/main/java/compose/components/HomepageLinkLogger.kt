package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

/** Fills the usage event for a mouse click on a tool's homepage link. */
internal class HomepageLinkLogger(private val feedItem: ApplicationManagerModelRemoteFeedItem): (FusFieldDescriptions.UIToolAction) -> Unit {

    override fun invoke(action: FusFieldDescriptions.UIToolAction) {
        action.action = FusEnums.UIAction.OPEN
        action.generator = FusEnums.UIGenerator.MOUSE
        // The tool is recorded by application type, not by display name.
        action.tool = feedItem.applicationType
        // Fixed to "homepage" to match the type given to the synthetic homepage link, so both
        // paths report the same value.
        action.linkType = "homepage"
    }
}

/** Fills the usage event for a mouse click on one of a tool's additional links. */
internal class ToolLinkLogger(
    private val feedItem: ApplicationManagerModelRemoteFeedItem,
    private val link: ProductOverviewAdditionalLink
): (FusFieldDescriptions.UIToolAction) -> Unit {

    override fun invoke(action: FusFieldDescriptions.UIToolAction) {
        action.action = FusEnums.UIAction.OPEN
        action.generator = FusEnums.UIGenerator.MOUSE
        action.tool = feedItem.applicationType
        // Reports the raw link type from the feed, including types with no icon mapping.
        action.linkType = link.type
    }
}

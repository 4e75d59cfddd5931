/*
 * Renders a tool's links as a spaced vertical column, each with an icon chosen by its link type.
 * ToolLinks shows the feed item's additional links when there are any, otherwise a single homepage
 * link, and then any caller-supplied custom links. Each click logs a usage event through the
 * statistics manager, using a logger object that fills in the event fields. HomepageLink and
 * ToolLink both render through the shared Link component, while OtherVersionsLink navigates to the
 * tool-versions screen instead of opening a URL.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.i18n.i18n
import compose.components.layout.VerticalZebra
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Blog
import jewel.icons.icon.Documentation
import jewel.icons.icon.Download
import jewel.icons.icon.Feedback
import jewel.icons.icon.Home
import jewel.icons.icon.IssueTracker
import jewel.icons.icon.Link
import jewel.icons.icon.Slack
import jewel.icons.icon.Twitter
import jewel.icons.icon.WhatsNew
import jewel.icons.icon.YouTube
import navigation.Screen
import navigation.LocalNavigator

private val ICON_SIZE = 2.unit

private val LINK_PADDING = 1.5.unit

/**
 * Lookup is an exact string match on the link's type, so a type missing here gets the generic link
 * icon in ToolLink.
 */
private val iconsByLinkType = mapOf<String, ImageVector>(
    "homepage" to Icon.Home,
    "documentation" to Icon.Documentation,
    "blog" to Icon.Blog,
    "slack" to Icon.Slack,
    "twitter" to Icon.Twitter,
    "youtube" to Icon.YouTube,
    "feedback" to Icon.Feedback,
    "issuetracker" to Icon.IssueTracker,
    "whatsnew" to Icon.WhatsNew,
    "other" to Icon.Link
)


@Composable
fun ToolLinks(feedItem: ApplicationManagerModelRemoteFeedItem, customLinks: (@Composable () -> Unit)? = null) {
    val productOverview = feedItem.productOverview
    val statisticsManager = LocalStatisticsManager.current

    ToolLinksList {
        // A null overview, a null list and an empty list all fall through to the homepage link.
        if (productOverview?.additionalLinks?.isNotEmpty() == true) {
            productOverview.additionalLinks.forEach { link ->
                ToolLink(link,
                    external = false,
                    onClick = { statisticsManager.logVararg(ToolLinkLogger(feedItem, link)) }
                )
            }
        } else {
            // The home URL is passed through translation before it is used as the link target.
            HomepageLink(feedItem.name, i18n.tr(feedItem.homeUrl), onClick = { statisticsManager.logVararg(HomepageLinkLogger(feedItem)) })
        }

        // Custom links render after the product links, inside the same spaced column.
        customLinks?.invoke()
    }
}

@Composable
fun HomepageLink(productName: String, url: String, onClick: (() -> Unit)? = {}) {
    val i18n = LocalI18n.current
    // Wraps the homepage in a link of type "homepage" so it gets the Home icon; with productName
    // "Foo", an untranslated label reads "Foo homepage".
    ToolLink(ProductOverviewAdditionalLink("homepage", i18n.tr("{{appName}} homepage", "appName" to productName), url), false, onClick)
}

@Composable
fun OtherVersionsLink(applicationType: String, toolName: String, enabled: Boolean = true) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    Link(
        text = i18n.tr("Install other versions"),
        onClick = { navigator.navigate(Screen.ToolVersions(applicationType, toolName)) },
        enabled = enabled,
        leadingIcon = Icon.Download,
        leadingIconSize = ICON_SIZE
    )
}

@Composable
fun ToolLink(productLink: ProductOverviewAdditionalLink, external: Boolean = true, onClick: (() -> Unit)? = {}) {
    // A null onClick is replaced with a no-op, and a type such as "podcast" gets Icon.Link.
    Link(text = i18n.tr(productLink.name),
        url = i18n.tr(productLink.link),
        leadingIcon = iconsByLinkType.getOrDefault(productLink.type, Icon.Link),
        leadingIconSize = ICON_SIZE,
        external = external,
        onClick = onClick ?: {})
}


@Composable
fun ToolLinksList(modifier: Modifier = Modifier, links: @Composable () -> Unit) {
    VerticalZebra(interval = LINK_PADDING, modifier = modifier) { links() }
}

/*
 * Renders a service's product-overview additional links as clickable ToolLinks, translating each
 * link's name and URL through I18n. Each link gets its own ServiceLinkAction as click handler,
 * which records a usage event tagged with the service's fusId and the link type.
 */
package compose.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.ToolLink
import name.kropp.kotlinx.gettext.I18n

class ServiceOverviewLinks(
    private val service: Service<out ServiceInstance>,
    private val i18n: I18n,
    private val statisticsManager: StatisticsManager
) {
    @Composable
    operator fun invoke() {
        // Reads the current value of service.info; an empty list renders no links.
        val additionalLinks = service.info.value.productOverview.additionalLinks
        additionalLinks.map { additionalLink ->
            ToolLink(
                ProductOverviewAdditionalLink(
                type = additionalLink.type,
                name = i18n.tr(additionalLink.name),
                link = i18n.tr(additionalLink.link)),
                onClick = ServiceLinkAction(statisticsManager, service, additionalLink))
        }
    }
}

/**
 * Logs the click on a service's link; the link itself is opened by ToolLink.
 */
private class ServiceLinkAction(
    private val statisticsManager: StatisticsManager,
    private val service: Service<out ServiceInstance>,
    private val link: ProductOverviewAdditionalLink,
) : () -> Unit {
    override fun invoke() {
        statisticsManager.logger.logVararg(Fus.Counters.UI.servicesOpenWebsite) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            // The unqualified service here is the log entry's field, while the qualified this
            // picks this class's service.
            this.service = this@ServiceLinkAction.service.fusId
            linkType = link.type
        }
    }
}
